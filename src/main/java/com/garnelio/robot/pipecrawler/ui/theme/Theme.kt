package com.garnelio.robot.pipecrawler.ui.theme

import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density

/**
 * The apps main color scheme.
 *
 * @field DarkColorScheme The scheme in dark mode.
 * @field LightColorScheme The scheme in light mode.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = Purple80,
        secondary = PurpleGrey80,
        tertiary = Pink80,
    )

private val LightColorScheme =
    lightColorScheme(
        primary = Purple40,
        secondary = PurpleGrey40,
        tertiary = Pink40,
    )

/**
 * The apps main theme.
 * Initiates and sets the [ColorScheme] for the app.
 *
 * @param darkTheme Allows the theme to check if the theme is currently in dark mode, defaults to [isSystemInDarkTheme].
 * @param dynamicColor If the application theme should be dynamic, defaults to true.
 * @param content The main content written for the project.
 */
@Composable
fun PipeCrawlerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val displayMetrics = LocalResources.current.displayMetrics
    val fontScale   = LocalDensity.current.fontScale
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE


    // First try the stored window size; if it's 0, use the current container size, then the display metrics.
    val cb = AppWindowMetrics.sizePx
    val container = LocalWindowInfo.current.containerSize
    // A stored dimension of 0 is skipped, and takeIf turns a zero container dimension into null so
    // the elvis falls back to display metrics.
    val wPx = if (cb.width > 0) cb.width else container.width.takeIf { it > 0 } ?: displayMetrics.widthPixels
    val hPx = if (cb.height > 0) cb.height else container.height.takeIf { it > 0 } ?: displayMetrics.heightPixels

    // Reference layout in pixels (2560x1600 in landscape, 1600x2560 in portrait); at exactly that
    // size, one dp equals one pixel.
    val baseWidth = if (isLandscape) 2560 else 1600
    val baseHeight = if (isLandscape) 1600 else 2560
    // compute your scale factor
    val aspect = wPx.toFloat() / hPx
    // 1.6 is 2560/1600 and 0.625 is its inverse, so windows wider than the reference scale by
    // height and narrower ones scale by width.
    val threshold = if (isLandscape) 1.6f else 0.625f
    // Example: a 1920x1080 landscape window has aspect 1.78 > 1.6, so density is 1080/1600 =
    // 0.675.
    val scaleFactor = if (aspect > threshold) hPx / baseHeight.toFloat() else wPx / baseWidth.toFloat()
    // Replaces the system dp mapping for all content; fontScale is kept so the user's text size
    // setting still applies.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = scaleFactor,
            fontScale = fontScale // keeps same fontScale
        )
    ) {
        val colorScheme =
            when {
                // Dynamic color needs API S or newer, and older devices use the fixed schemes
                // below.
                dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    val context = LocalContext.current
                    if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                }

                darkTheme -> DarkColorScheme
                else -> LightColorScheme
            }

        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
