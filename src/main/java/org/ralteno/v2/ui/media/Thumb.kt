/*
 * Holds a thumbnail bitmap, which may be null, and a duration in milliseconds.
 */
package org.ralteno.v2.ui.media

import android.graphics.Bitmap

class Thumb(val bitmap: Bitmap?, val durationMs: Long)
