/*
 * Drives MainActivity under Robolectric for the settings-sheet tests: a subclass calls startHost,
 * then openSettings to launch the activity and open the sheet, then acts through the compose rule.
 * Progress is never awaited by the compose rule; waitFor advances the main looper's clock and
 * polls a condition against config, events or the SDK singleton. onCrawlerNetwork and takeControl
 * build a linked, controllable crawler: the first before launch, the second passed as
 * openSettings' onMain so it runs on the main screen. The SDK singleton is released after every
 * test.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity on a tablet-sized screen, its settings sheet opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2000dp-h2000dp-mdpi")
abstract class SettingsSheetHost {
    /**
     * An empty rule, since ActivityScenario in openSettings launches the activity; the rule only
     * finds and clicks nodes in it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    protected val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Resolved from Koin on every use rather than at construction, so it works only once the Koin
     * context exists; each test calls startHost before touching it.
     */
    protected val config get() = GlobalContext.get().get<ConfigManager>()
    protected val events get() = GlobalContext.get().get<CctvEventManager>()
    protected val sdk = CctvUtil.getInstance()

    /**
     * The CctvUtil instance is shared by every test in the JVM, so each test releases it when it
     * ends.
     */
    @After
    fun tearDown() {
        sdk.release()
    }

    /**
     * With the default 0 ms it runs only the main-looper tasks already due; a larger value also
     * moves the looper clock forward.
     */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 20 s of wall time; each round advances the looper 50 ms, then sleeps 10 ms
     * so background threads can post. The condition is checked first, so a condition that already
     * holds costs no idling.
     */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            idle(50)
            Thread.sleep(10)
        }
    }

    protected fun str(id: Int) = context.getString(id)
    protected fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    protected fun waitShown(text: String, substring: Boolean = false) = waitFor(text) { shown(text, substring) }
    /** The switch on the row of [label]. */
    protected fun toggleOf(label: Int): SemanticsNodeInteraction {
        // The label must share a row with a switch: the first toggleable node whose vertical
        // centre lies between the label's top and bottom is taken, in the order the tree lists
        // them.
        val row = rule.onNodeWithText(str(label), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val index = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
        return rule.onAllNodes(isToggleable())[index]
    }

    /** The app started with labelled icons; the settings button of the bottom bar opens the sheet on [tab]. */
    protected fun openSettings(tab: Int? = null, onMain: () -> Unit = {}): ActivityScenario<MainActivity> {
        // Saved and awaited before launch, so the first frame already carries the labelled icons
        // that the text lookups below rely on.
        config.setAndWait { it.copy(isDescription = true) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
        // A startup prompt answered with its yes button, only if it appears.
        if (shown(str(R.string.yes))) rule.onNodeWithText(str(R.string.yes)).performClick()
        idle()
        onMain()
        // onLast because the same help text can match more than one node; the last one is the
        // bottom-bar button.
        rule.onAllNodesWithText(str(R.string.help_settings)).onLast().performClick()
        idle()
        if (tab != null) {
            // onFirst picks the tab label over other nodes with the same text; 500 ms lets the tab
            // change settle.
            rule.onAllNodesWithText(str(tab)).onFirst().performClick()
            idle(500)
        }
        // The caller owns the scenario and closes it, as the tests do with use.
        return scenario
    }

    /** This pad on the crawler's network: an address in the subnet the settings point at, so the app links to the device. */
    protected fun onCrawlerNetwork() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // A /24 address in 10.0.2.x, matching the "10.0.2." prefix saved just after.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("10.0.2.15/24")) })
        config.setAndWait { it.copy(deviceSubnet = "10.0.2.") }
    }

    protected fun takeControl() {
        // Both the crawler and the cable link must be up before the request button is pressed;
        // control is then awaited through canControl.
        waitFor("crawler linked") { events.viewState.crawlerConnected && events.viewState.cableConnected }
        rule.onNodeWithText(str(R.string.request_control)).performClick()
        waitFor("control") { events.viewState.canControl() }
    }
}
