/*
 * Shows PositionFrequencyPopup with showContent, outside any activity, over a view model built
 * directly on a new ConfigManager. Buttons are clicked by index, checking the chosen hzType and
 * counting dismiss calls.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.ui.showContent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1440dp-mdpi")
class PositionFrequencyPopupTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun frequencyChosenIsKeptAndATapOutsideCloses() {
        val model = PositionFrequencyViewModel(ConfigManager(ApplicationProvider.getApplicationContext()))
        var dismissed = 0
        showContent { PositionFrequencyPopup(model = model, onDismiss = { dismissed++ }) }
        // Buttons in drawing order: location (closes), 33 kHz, 640 Hz, 512 Hz, off.
        val buttons = rule.onAllNodesWithContentDescription("Button Icon")
        // Index 3 (512 Hz) gives hzType 1 and index 1 (33 kHz) gives 3, so hzType does not follow
        // button order.
        buttons[3].performClick()
        assertEquals(1, model.state.hzType)
        buttons[1].performClick()
        assertEquals(3, model.state.hzType)
        assertEquals(0, dismissed)
        // The closing button calls onDismiss exactly once and leaves the last chosen frequency in
        // place.
        buttons[0].performClick()
        assertEquals(1, dismissed)
        assertEquals(3, model.state.hzType)
    }
}
