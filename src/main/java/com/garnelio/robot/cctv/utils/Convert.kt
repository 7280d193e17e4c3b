/*
 * Converts sizes between px, dp and sp using the current LocalDensity. It also rescales pixel
 * values from a fixed reference resolution to the current screen, picking width or height by
 * orientation and aspect ratio. Every function reads composition locals, so each can only be
 * called during composition.
 */
package com.garnelio.robot.cctv.utils

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun dpToPx(dp: Dp): Float {
    val density = LocalDensity.current.density
    return dp.value * density
}

@Composable
fun spToPx(sp: TextUnit): Float {
    val fontScale = LocalDensity.current.fontScale
    return sp.value * fontScale * LocalDensity.current.density
}

// Scales a pixel value from a 2560x1600 reference layout to the current screen.
@Composable
fun pxToDp(px: Float): Dp {
    val dpiContext = LocalResources.current.displayMetrics
    val orientation = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // A screen wider than the reference aspect is limited by its height, so height sets the scale;
    // for example, at 2400x1080 landscape the ratio 2.22 exceeds 1.6, giving 100 * 1080/1600 =
    // 67.5.
    val isShortResolution =
        dpiContext.widthPixels.toFloat() / dpiContext.heightPixels > (if (orientation) 1.6f else 0.625f)

    return if (isShortResolution) {
        Dp((px * (dpiContext.heightPixels.toFloat() / (if (orientation) 1600f else 2560f))))
    } else {
        Dp((px * (dpiContext.widthPixels.toFloat() / (if (orientation) 2560f else 1600f))))
    }
}

// Reference width is 1920 px in landscape and 1080 px in portrait.
@Composable
fun pxToSp(px: Float): TextUnit {
    val resolution = LocalResources.current.displayMetrics.widthPixels
    val isDisplayHorizontal = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    when (isDisplayHorizontal) {
        true -> {
            // Dividing by fontScale cancels the user's font scaling once the sp value is rendered.
            return (px * (resolution.toFloat() / 1920) / LocalDensity.current.fontScale).sp
        }
        else -> {
            return (px * (resolution.toFloat() / 1080) / LocalDensity.current.fontScale).sp
        }
    }
}

@Composable
fun spToDp(sp: TextUnit): Dp {
    val fontScale = LocalDensity.current.fontScale
    // spToDp multiplies by fontScale and dpToSp divides by it, so each undoes the other.
    return Dp(sp.value * fontScale)
}

@Composable
fun dpToSp(dp: Dp): TextUnit {
    val fontScale = LocalDensity.current.fontScale
    return (dp.value / fontScale).sp
}
