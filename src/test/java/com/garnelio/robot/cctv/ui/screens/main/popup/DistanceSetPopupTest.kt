/*
 * Drives DistanceSetPopup and its view model against a ConfigManager made for each test, without
 * the app's startup. Keypad keys are pressed by their visible labels, and until runs the main
 * looper while waiting, since the saves run there. One test enters values through the popup and
 * checks what is stored; the other saves through the view model before the popup has read the
 * settings.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.ui.showContent
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application keeps the app's own startup out; the ConfigManager is built directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1440dp-mdpi")
class DistanceSetPopupTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /** The view model's coroutines run on the main looper, which the compose rule does not idle. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Presses each key in turn by its visible label.
     */
    private fun type(vararg keys: String) = keys.forEach { rule.onNodeWithText(it).performClick() }

    @Test
    fun keypadSavesWhatItPrefillsAndRefusesAnEmptyEntry() {
        val configManager = ConfigManager(ApplicationProvider.getApplicationContext())
        showContent { DistanceSetPopup(model = DistanceSetViewModel(configManager, CctvEventManager())) }

        // Speed limit: prefilled from the stored 2 mm/s (0.12 m/min), saved back and shown.
        rule.onNodeWithText("0.12 m/min").performClick()
        // The keypad opens prefilled with the same 0.12.
        rule.onNodeWithText("0.12 m/min").assertExists()
        // Four backspaces clear the four characters of "0.12"; 6 m/min is saved as 100 (6 × 1000 /
        // 60 = 100, the same scale as 2 to 0.12).
        type("←", "←", "←", "←", "6", "OK")
        until { configManager.currConfig.speedLimit == 100f }
        rule.onNodeWithText("6.0 m/min").assertExists()

        // Absolute counter: an empty entry is refused, a typed value is kept as its offset.
        rule.onAllNodesWithText("Manual entry")[0].performClick()
        // Three backspaces and OK with nothing left: the entry is refused and the keypad stays up.
        type("←", "←", "←", "OK")
        rule.onNodeWithText("Absolute compensation").assertExists()
        // 12 is stored as 12,000, the same factor of 1000 as 1.5 to 1,500 below.
        type("1", "2", "OK")
        until { configManager.currConfig.absDisOfferSet.first == 12_000f }
        assertEquals(12_000f, configManager.currConfig.absDisOfferSet.first)
    }

    @Test
    fun aSaveBeforeThePopupReadsTheSettingsKeepsTheOthers() {
        val configManager = ConfigManager(ApplicationProvider.getApplicationContext())
        configManager.setAndWait { it.copy(speedLimit = 100f, unitType = 0) }
        // showKeypad(2) then saveInputVal(1.5) is saved into retractStop as 1,500.
        DistanceSetViewModel(configManager, CctvEventManager()).apply { showKeypad(2) }.saveInputVal(1.5f)
        until { configManager.currConfig.retractStop == 1_500f }
        // speedLimit keeps the 100 set before; an unread view model must not write other fields
        // back.
        assertEquals(100f, configManager.currConfig.speedLimit)
    }
}
