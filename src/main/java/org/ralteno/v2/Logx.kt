package org.ralteno.v2

import android.util.Log

/**
 * Thin wrapper over [android.util.Log] with a fixed tag.
 *
 * Debug lines are only written in debug builds.
 */
object Logx {
    private const val TAG = "RalteNo"

    fun d(msg: String) {
        // Debug output is dropped unless BuildConfig.DEBUG is set, but the caller still builds the
        // message string first.
        if (BuildConfig.DEBUG) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
    }
}
