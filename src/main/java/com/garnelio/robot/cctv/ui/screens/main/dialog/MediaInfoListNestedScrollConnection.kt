/*
 * Nested scroll hook for the media list. Pre-scroll and both fling callbacks defer to the
 * interface defaults. Post-scroll swallows whatever scroll the child did not use, so the leftover
 * stops here instead of moving an outer container.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class MediaInfoListNestedScrollConnection : NestedScrollConnection {
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return super.onPostFling(consumed, available)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        return super.onPreFling(available)
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        return super.onPreScroll(available, source)
    }

    // Consumes all remaining scroll so none of it reaches the parent.
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        return available
    }
}
