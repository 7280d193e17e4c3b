/*
 * Color-picker callback that makes the picked color the mark's text color and changes the
 * background only when it would equal that color. It then sends a copy of the captured entry to
 * the view model.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity

class CustomMarkBottomSheetPreviewBackgroundColor(
    private val entry: WaterMarkEntity,
    private val model: WaterMarkViewModel,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // Keep text readable: if the new text color matches the background, flip the background
        val newBackground = if (entry.background == color.toArgb()) {
            // A black match flips to white and any other match flips to black. For example,
            // picking red over a red background gives a black background.
            if (color.toArgb() == Color.Black.toArgb())
                Color.White.toArgb()
            else
                Color.Black.toArgb()
        } else {
            entry.background
        }
        // The copy is built from the entry captured at construction, not from the view model's
        // current mark.
        model.updateMark(
            entry.copy(
                textColor = color.toArgb(),
                background = newBackground
            )
        )
    }
}
