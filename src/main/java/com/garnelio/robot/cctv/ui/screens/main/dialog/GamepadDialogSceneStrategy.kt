/*
 * Navigation scene strategy that turns only the top entry into a dialog, and only when its
 * metadata carries DialogKey properties. Otherwise it returns null and leaves the back stack to
 * other strategies. The scene draws over the earlier entries, dismisses through onBack, and
 * installs gamepad forwarding on the dialog's own window view before drawing the entry's content.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.get
import androidx.navigation3.scene.DialogSceneStrategy
import androidx.navigation3.scene.OverlayScene
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents

/**
 * Shows an entry marked with [DialogSceneStrategy.dialog] in a Dialog whose window passes gamepad
 * input on to the GamepadManager.
 */
class GamepadDialogSceneStrategy<T : Any> : SceneStrategy<T> {
    override fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T>? {
        val entry = entries.lastOrNull() ?: return null
        val properties = entry.metadata[DialogSceneStrategy.Companion.DialogKey] ?: return null
        // Every entry below the top one stays as the background this dialog overlays.
        return GamepadDialogScene(entry, entries.dropLast(1), properties, onBack)
    }
}

private data class GamepadDialogScene<T : Any>(
    val entry: NavEntry<T>,
    override val previousEntries: List<NavEntry<T>>,
    val properties: DialogProperties,
    val onBack: () -> Unit,
) : OverlayScene<T> {
    /**
     * Keyed by the entry's contentKey, so the same entry keeps the same scene across
     * recalculations.
     */
    override val key: Any = entry.contentKey
    override val entries: List<NavEntry<T>> = listOf(entry)
    override val overlaidEntries: List<NavEntry<T>> = previousEntries
    override val content: @Composable () -> Unit = {
        Dialog(onDismissRequest = onBack, properties = properties) {
            // Called on the dialog's LocalView, which belongs to the dialog window rather than the
            // activity, so gamepad input still arrives while the dialog has focus.
            LocalView.current.ForwardGamepadEvents()
            entry.Content()
        }
    }
}
