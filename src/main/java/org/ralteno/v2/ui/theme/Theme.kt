/*
 * Defines the app's light and dark color palettes and the composable that chooses one from a dark
 * flag, publishes it through LocalRalteNoColors and derives a Material 3 color scheme from its
 * background and text slots. isDark turns a ThemeMode into that flag, which callers then pass to
 * RalteNoTheme. Content inside the theme gets a default text style with letter spacing at zero and
 * line height unset.
 */
package org.ralteno.v2.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.ThemeMode

/**
 * Accent is the primary color of both the light and the dark Material schemes.
 */
val Accent = Color(0xFF42A5F5)
val ListTicks = Color(0xFF70B15C)
val FailedRed = Color(0xFFE53935)

/**
 * Arguments are positional, so their order must match the RalteNoColors constructor, and Dark
 * must keep the same slots in the same order. The first argument is the dark flag.
 */
private val Light = RalteNoColors(false,
    Color.Black, Color(0xFF808080), Color.White,
    Color(0xFF070C14), Color(0xFF62656A), Color(0xFFEEEEEE),
    Color(0xFFE0E0E0), Color(0x552090EA), Color(0xFF3792FC),
    Color(0xFFB6B6BB), Color(0xFFEFFFDE), Color(0xFF70B15C),
    Color.White, Color(0xFF808080), Color.Black,
    Color.Black, Color.Black, Color.Black,
    Color.Black, R.drawable.background_hd, null,
    Color(0xFF999999), Color.White, Color(0xFF757575),
    Color(0xFF212121), Color.White, Color(0xFF6D6D6D),
    Color(0xFF008577), Color(0xFFFAFAFA), Color(0xFFBDBDBD),
    Color(0xFF505050), Color(0xFF757575), Color(0xFFEEEEEE),
    Color(0xFFF2F2F2), Color(0xFFBDBDBD), Color.Black,
    Color(0xFF70B15C))

/**
 * Uses the same slot order as Light, but the dark flag is true and the slot after the background
 * drawable holds a color where Light has null.
 */
private val Dark = RalteNoColors(true,
    Color(0xFF111111), Color(0xFF3A3A3A), Color.Black,
    Color.White, Color(0xFFA8A9AA), Color(0xFF222222),
    Color(0x33FFFFFF), Color(0x552090EA), Color(0xFF3792FC),
    Color(0xFF3B3B3B), Color(0xFF4D4D4D), Color(0xFFCDB7B5),
    Color.Black, Color(0xFFEFEFEF), Color(0xFFEFEFEF),
    Color(0xFF4D4D4D), Color(0xFF383838), Color(0xFF808080),
    Color.White, R.drawable.background_hd_dark, Color(0xFFE0E0E0),
    Color(0xFF999999), Color(0xFF111111), Color(0xFFA8A9AA),
    Color(0xFFEFEFEF), Color(0xFF424242), Color(0xFFBDBDBD),
    Color(0xFF4DB6AC), Color(0xFF2B2B2B), Color(0xFFBDBDBD),
    Color(0xFF808080), Color.White, Color(0xFF555555),
    Color(0xFFF2F2F2), Color(0xFFBDBDBD), Color(0xFF383838),
    Color(0xFFCDB7B5))

/**
 * Code outside RalteNoTheme reads Light. Being static, a change of value recomposes the whole
 * provided subtree instead of only the readers.
 */
val LocalRalteNoColors: ProvidableCompositionLocal<RalteNoColors> = staticCompositionLocalOf { Light }

/**
 * System reads the device's dark setting during composition, while Light and Dark ignore it.
 */
@Composable
fun isDark(mode: ThemeMode): Boolean {
    return when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
}

@Composable
fun RalteNoTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    // The same flag picks both the palette and the Material builder, so the two cannot disagree.
    val colors = if (dark) Dark else Light

    // Surface reuses the page background and onSurface the text color, while all roles not named
    // here keep Material defaults.
    val colorScheme = if (dark) darkColorScheme(
        primary = Accent,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.background,
        onSurface = colors.text,
    ) else lightColorScheme(
        primary = Accent,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.background,
        onSurface = colors.text,
    )

    CompositionLocalProvider(LocalRalteNoColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme,
        ) {
            // This must sit inside MaterialTheme, which sets LocalTextStyle from its typography,
            // so the copy keeps that style and overrides only spacing and line height.
            CompositionLocalProvider(
                // Default text style without letter spacing and with unspecified line height
                LocalTextStyle provides LocalTextStyle.current.copy(
                    letterSpacing = 0.sp,
                    lineHeight = TextUnit.Unspecified,
                ),
                content = content,
            )
        }
    }
}

/**
 * At a linear font scale of 1.3, fixedSp(10f) gives about 7.7 sp, which scales back to the pixel
 * size of 10 dp, so the text ignores the user's font size.
 */
@Composable
fun fixedSp(dp: Float) = with(LocalDensity.current) { Dp(dp).toSp() }
