package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.view.View
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.OverlayScene
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope

/**
 * Hides the system bars of the dialog window that hosts this view; outside a dialog it does
 * nothing.
 */
@Composable
fun View.HideBar() {
    // Keyed on this view, so the bars are hidden once per view rather than on every recomposition.
    DisposableEffect(this) {
        val parent = this@HideBar.parent
        if (parent is DialogWindowProvider) {
            val window = parent.window
            window?.let{
                // Create an instance of WindowInsetsControllerCompat for the dialog's window
                val insetsController = WindowInsetsControllerCompat(it, this@HideBar)

                // Hide both the status bar and navigation bar
                insetsController.hide(WindowInsetsCompat.Type.systemBars())

                // Set the behavior for how system bars will be shown when the user swipes:
                // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE allows the system bars to reappear temporarily if the user swipes from the edge.
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Nothing is restored on dispose, so the window keeps its bars hidden.
        onDispose { }
    }
}

/**
 * Shows the top entry in a modal bottom sheet over the entries below it when its metadata comes
 * from [bottomSheet].
 */
class BottomSheetSceneStrategy<T : Any> : SceneStrategy<T> {
    override fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T>? {
        val entry = entries.lastOrNull() ?: return null
        val fullScreen = entry.metadata[BOTTOM_SHEET_KEY] as? Boolean ?: return null
        return BottomSheetScene(entry, entries.dropLast(1), fullScreen, onBack)
    }

    companion object {
        private const val BOTTOM_SHEET_KEY = "bottomSheet"

        fun bottomSheet(fullScreen: Boolean = false): Map<String, Any> = mapOf(BOTTOM_SHEET_KEY to fullScreen)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private data class BottomSheetScene<T : Any>(
    val entry: NavEntry<T>,
    override val previousEntries: List<NavEntry<T>>,
    val fullScreen: Boolean,
    val onBack: () -> Unit,
) : OverlayScene<T> {
    override val key: Any = entry.contentKey
    override val entries: List<NavEntry<T>> = listOf(entry)
    override val overlaidEntries: List<NavEntry<T>> = previousEntries
    override val content: @Composable () -> Unit = {
        ModalBottomSheet(
            onDismissRequest = onBack,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = fullScreen),
            sheetMaxWidth = if (fullScreen) Dp.Unspecified else BottomSheetDefaults.SheetMaxWidth,
        ) { entry.Content() }
    }
}
