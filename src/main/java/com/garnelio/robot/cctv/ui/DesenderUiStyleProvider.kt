/*
 * Shows the navigator's back stack in a NavDisplay, the screen content for this style. The given
 * provider turns each key into an entry, and a back gesture calls the navigator's goBack. Each
 * entry is shown by the first of four scene strategies in the list that takes it.
 */
package com.garnelio.robot.cctv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.scene.SinglePaneSceneStrategy
import androidx.navigation3.ui.NavDisplay

import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.ui.screens.main.dialog.BottomSheetSceneStrategy
import com.garnelio.robot.cctv.ui.screens.main.dialog.GamepadDialogSceneStrategy
import com.garnelio.robot.cctv.ui.screens.main.popup.PopupSceneStrategy
import com.garnelio.robot.pipecrawler.ui.UiStyleProvider

class DesenderUiStyleProvider : UiStyleProvider {
    @Composable
    override fun MainContent(
        modifier: Modifier,
        entryProvider: (NavKey) -> NavEntry<NavKey>,
        navigator: Navigator
    ) {
        // remember keeps each strategy instance across recompositions, so NavDisplay sees the same
        // objects instead of new ones on every redraw.
        val bottomSheetStrategy = remember { BottomSheetSceneStrategy<NavKey>() }
        val gamepadDialogStrategy = remember { GamepadDialogSceneStrategy<NavKey>() }
        val popupStrategy = remember { PopupSceneStrategy<NavKey>() }
        val singlePaneStrategy = remember { SinglePaneSceneStrategy<NavKey>() }
        // Navigation3 tries the strategies in list order and uses the first scene returned, so the
        // single-pane strategy goes last as the fallback for entries the others skip.
        NavDisplay(
            backStack = navigator.backStack,
            onBack = { navigator.goBack() },
            sceneStrategies = listOf(
                bottomSheetStrategy,
                gamepadDialogStrategy,
                popupStrategy,
                singlePaneStrategy
            ),
            entryProvider = entryProvider
        )
    }
}
