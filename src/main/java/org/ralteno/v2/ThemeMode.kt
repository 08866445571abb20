/*
 * Lists the theme choices that the app stores and restores by ordinal.
 */
package org.ralteno.v2

/**
 * Keep this order, since a stored ordinal of 0 (also the default) restores System.
 */
enum class ThemeMode { System, Light, Dark }
