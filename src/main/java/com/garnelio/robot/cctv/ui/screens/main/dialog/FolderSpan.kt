/*
 * Adapts a span function written for a StorageInfo into the scope-and-index form a lazy grid asks
 * for, so each folder's span is taken from its own entry.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.garnelio.robot.cctv.ui.screens.main.StorageInfo

private class FolderSpan(
    private val span: LazyGridItemSpanScope.(StorageInfo) -> GridItemSpan,
    private val items: List<StorageInfo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan
    {
        // The grid scope is passed as the extension receiver, with the folder at index as the
        // argument.
        return span.invoke(scope, items[index])
    }
}
