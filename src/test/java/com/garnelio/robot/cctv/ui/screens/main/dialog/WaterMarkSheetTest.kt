/*
 * Drives the watermark sheet from the bottom bar in MainActivity. After yes is tapped, the text
 * overlay button opens the sheet; the first custom mark's text is replaced and the date mark's
 * toggle is clicked. Closing the sheet with a tap outside its card must store both changes through
 * GarnelioDao, and the live video's overlay must then show the custom text. waitFor moves the main
 * looper's clock forward each round, so tasks posted with a delay also run, not only tasks already
 * due.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.model.MarkerKey
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class WaterMarkSheetTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Up to 400 rounds; each advances the main looper 50 ms of its clock, runs what became due,
     * checks the condition and sleeps 10 ms of real time.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun customTextAndToggleFromTheBottomBarAreSavedAndShownOnTheVideo() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        // With descriptions on, the bottom bar's buttons carry their labels.
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(isDescription = true) }
        val dao = GlobalContext.get().get<GarnelioDao>()
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onNodeWithText(context.getString(R.string.yes)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            rule.onNodeWithText(context.getString(R.string.help_text_overlay)).performClick()

            val custom1 = context.getString(R.string.watermark_label_custom_1)
            val date = context.getString(R.string.watermark_label_date_time)
            // Rows are matched in the unmerged tree, where each row's label stays a separate node
            // from its field and switch.
            waitFor("the sheet's rows") {
                rule.onAllNodes(hasText(custom1), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The field and the switch are found as siblings of their row's label, so each action
            // reaches the row named by that label rather than the first field or switch on screen.
            rule.onNode(hasSetTextAction() and hasAnySibling(hasText(custom1)), useUnmergedTree = true)
                .performTextReplacement("Pipe 7")
            rule.onNode(isToggleable() and hasAnySibling(hasText(date)), useUnmergedTree = true).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // A tap outside the card closes the sheet, which saves every mark.
            val fields = hasAnyDescendant(hasText(context.getString(R.string.display_field)))
            // Matches the outer of two nested clickables that both enclose the display_field text.
            // The action is sent as a semantics click rather than a touch at its centre, which
            // would land on the inner card.
            rule.onNode(hasClickAction() and fields and hasAnyDescendant(hasClickAction() and fields), useUnmergedTree = true)
                .performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            // The save completes off the test thread, so the DAO is polled until the custom text
            // is stored.
            waitFor("the marks saved") {
                runBlocking { dao.getAllWaterMarks().first() }.any { it.key == MarkerKey.CUSTOM1 && it.text == "Pipe 7" }
            }
            val saved = runBlocking { dao.getAllWaterMarks().first() }
            // The date mark's toggle was clicked once, and the mark must now be stored as
            // disabled.
            assertEquals(false, saved.first { it.key == MarkerKey.DATE }.enabled)

            // The live video's overlay follows the saved marks.
            waitFor("the overlay") {
                // With the sheet closed, any node showing the custom text is taken as the overlay
                // drawn over the live video.
                rule.onAllNodes(hasText("Pipe 7")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
