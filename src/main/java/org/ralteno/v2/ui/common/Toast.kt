package org.ralteno.v2.ui.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows a short toast; callable from any thread, it is shown on the main one. */
fun toast(context: Context, text: String) {
    val show = Runnable { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
}
