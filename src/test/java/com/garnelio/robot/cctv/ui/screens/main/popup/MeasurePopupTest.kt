/*
 * Launches the real MainActivity on a simulated pad on Ethernet and waits until CctvEventManager
 * reports a connection. It then works the measure popup: it toggles the grid and laser, checks
 * that the grid and loss-area icons differ in their drawn pixels, and opens and closes each
 * measure dialog. The diameter button is checked last. The file's own until loop advances the main
 * looper and real time together, so background device threads also run. Teardown closes the
 * activity and then releases the CCTV SDK.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.ui.screens.main.topWindowBitmap
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.onPadEthernet
import com.garnelio.robot.pipecrawler.startHost
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertTrue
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
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MeasurePopupTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned only in openMainScreen; tearDown reads it, so every test has to call openMainScreen
     * first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val config: ConfigManager get() = GlobalContext.get().get()
    private val sdk = CctvUtil.getInstance()

    @After
    fun tearDown() {
        scenario.close()
        sdk.release()
    }

    /** MainActivity on a pad at 10.0.2.15 in the crawler's subnet, with the buttons' help labels on. */
    private fun openMainScreen() {
        startHost(app)
        onPadEthernet(app)
        config.setAndWait { it.copy(deviceSubnet = "10.0.2.", isDescription = true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { GlobalContext.get().get<CctvEventManager>().viewState.connected() }
        sdk.setCloudPoty(true)
    }

    /** Lets the looper and the devices run until [condition] holds (at most 20 s). */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Flushing snapshot writes lets Compose state written off the main thread reach the UI
            // before the looper runs.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Real sleep gives non-looper threads time to make progress, since idleFor only
            // advances the main looper.
            Thread.sleep(20)
        }
        // The condition is evaluated once more here, so a 20 s timeout fails the test rather than
        // returning quietly.
        assertTrue(condition())
    }

    private fun shows(text: Int) = rule.onAllNodesWithText(app.getString(text)).fetchSemanticsNodes().isNotEmpty()

    /** The main screen's measure button, then the popup's buttons in their order on the panel. */
    private fun measurePopup(): SemanticsNodeInteractionCollection {
        rule.onAllNodesWithText(app.getString(R.string.help_measure)).onFirst().performClick()
        until { rule.onAllNodes(isPopup()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasContentDescription("Button Icon") and hasAnyAncestor(isPopup()))
    }

    @Test
    fun gridAndLaserToggleAndEachMeasureDialogOpens() {
        openMainScreen()
        // help (closes), grid, laser, water level, diameter, deformation, ellipse, crack, loss area
        var buttons = measurePopup()
        buttons[1].performClick()
        until { config.currConfig.videoGridEnabled }
        buttons[1].performClick()
        until { !config.currConfig.videoGridEnabled }
        // The grid toggle and the loss-area button do not look alike.
        val popup = topWindowBitmap()
        // The crop uses root bounds as bitmap pixels, which works because mdpi makes 1 dp equal 1
        // px.
        val icon = { i: Int -> buttons[i].fetchSemanticsNode().boundsInRoot.run { Bitmap.createBitmap(popup, left.toInt(), top.toInt(), width.toInt(), height.toInt()) } }
        // the white (icon) pixels of each button, each channel at least 0xF0
        val ink = { i: Int -> icon(i).run { (0 until width * height).count { getPixel(it % width, it / width) or 0x0F0F0F == -1 } } }
        // The counts must differ by more than 5% of the loss-area count; with 1000 ink pixels,
        // 1060 passes and 1040 fails.
        assertTrue(abs(ink(1) - ink(8)) > ink(8) / 20)
        val cctv = { GlobalContext.get().get<CctvEventManager>().viewState }
        buttons[2].performClick()
        // Both the device's laser power and the view state must follow each click.
        until { sdk.device.laserPowerState == 1 && cctv().laserState == 1 }
        buttons[2].performClick()
        until { sdk.device.laserPowerState == 0 && cctv().laserState == 0 }

        val dialogs = listOf(
            3 to R.string.best_results,
            5 to R.string.measure_deformation_rate_remind,
            6 to R.string.measure_ovality_remind,
            7 to R.string.obtain_laser_coordinates,
            8 to R.string.measure_loss_area_remind,
        )
        // The popup is reopened before each dialog, and each dialog is recognised by its text and
        // closed through "close".
        for ((index, text) in dialogs) {
            buttons = measurePopup()
            buttons[index].performClick()
            until { shows(text) }
            rule.onAllNodes(hasContentDescription("close")).onFirst().performClick()
            until { !shows(text) }
        }
        buttons = measurePopup()
        // The diameter button opens no dialog text, so the test waits for a node described as
        // "crawler" instead.
        buttons[4].performClick()
        until { rule.onAllNodes(hasContentDescription("crawler")).fetchSemanticsNodes().isNotEmpty() }
    }
}
