/*
 * Enumerates five auto-download choices; the constants carry no fields or behavior.
 */
package org.ralteno.v2.core

enum class AutoDownload { All, Kib160, Kib640, Mib5, Mib25 }
