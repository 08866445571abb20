/*
 * Defines the three states a download can take: Available, Downloading and Failed.
 */
package org.ralteno.v2.core

enum class DownloadState { Available, Downloading, Failed }
