package com.garnelio.robot.cctv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// A small helper to convert the Offset to an IntOffset for the layout modifier.
internal class CenterOffsetToIntOffset(private val centerOffsetState: MutableState<Offset>) : Function1<Density, IntOffset> {
    /**
     * The state is read on every call, so the latest knob offset is used.
     */
    override fun invoke(density: Density): IntOffset {
        val offset = centerOffsetState.value
        // Rounds to the nearest pixel, with ties going upward: 12.5 gives 13 and -12.5 gives -12.
        // A NaN offset throws.
        return IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
    }
}
