package com.garnelio.robot.pipecrawler.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

/**
 * Captures the current OS window size in raw pixels.
 *
 * @field sizePx The raw pixels of the application window size.
 */
@Stable
object AppWindowMetrics {
    /**
     * Zero means not yet measured, so PipeCrawlerTheme falls back to the container or display
     * size.
     */
    var sizePx by mutableStateOf(IntSize.Zero)
}
