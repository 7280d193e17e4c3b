/*
 * Adapts a per-item span function to the index-based form a lazy grid asks for. It looks up
 * items[index] and passes that item, together with the scope, to span.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MediaInfoListGridSpanMapper(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(
            scope,
            items[index]
        )
    }
}
