package org.ralteno.v2.notify

import org.ralteno.v2.R

/**
 * Hex literals above 0x7fffffff are Long, so toInt() keeps the ARGB bits; none is 0.
 */
val LedColors = listOf(
    R.string.purple to 0xffaa00ff.toInt(),
    R.string.green to 0xff00ff00.toInt(),
    R.string.red to 0xffff0000.toInt(),
    R.string.blue to 0xff0000ff.toInt(),
    R.string.orange to 0xffff9800.toInt(),
    R.string.cyan to 0xff00ffff.toInt(),
    R.string.magenta to 0xffff00ff.toInt(),
    R.string.white to 0xffffffff.toInt(),
    R.string.none to 0,
)
