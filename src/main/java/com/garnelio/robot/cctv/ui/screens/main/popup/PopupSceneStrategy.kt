package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.OverlayScene
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope

/**
 * Shows the top entry in a Popup over the entries below it when its metadata comes from [popup].
 */
class PopupSceneStrategy<T : Any> : SceneStrategy<T> {
    override fun SceneStrategyScope<T>.calculateScene(entries: List<NavEntry<T>>): Scene<T>? {
        val entry = entries.lastOrNull() ?: return null
        val properties = entry.metadata[POPUP_KEY] as? PopupProperties ?: return null
        return PopupScene(entry, entries.dropLast(1), properties, onBack)
    }

    companion object {
        private const val POPUP_KEY = "popup"

        fun popup(properties: PopupProperties = PopupProperties()): Map<String, Any> = mapOf(POPUP_KEY to properties)
    }
}

private data class PopupScene<T : Any>(
    val entry: NavEntry<T>,
    override val previousEntries: List<NavEntry<T>>,
    val properties: PopupProperties,
    val onBack: () -> Unit,
) : OverlayScene<T> {
    override val key: Any = entry.contentKey
    override val entries: List<NavEntry<T>> = listOf(entry)
    override val overlaidEntries: List<NavEntry<T>> = previousEntries
    override val content: @Composable () -> Unit = {
        Popup(alignment = Alignment.Center, onDismissRequest = onBack, properties = properties) { entry.Content() }
    }
}
