package com.garnelio.robot.pipecrawler.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import com.garnelio.robot.cctv.navigation.Navigator

/**
 * Provides the UI content gated by [Navigator]/[NavEntry]s.
 * The main content of the app.
 */
interface UiStyleProvider {
    /**
     * Provides the base UI content.
     *
     * @param modifier Generic parameter to extend or override base modifiers.
     * @param entryProvider Provides destination composables to the base navigation.Navigator
     * @param navigator Base Navigator for general navigation.
     */
    @Composable
    fun MainContent(
        modifier: Modifier,
        entryProvider: (NavKey) -> NavEntry<NavKey>,
        navigator: Navigator,
    )
}
