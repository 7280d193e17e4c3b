/*
 * Checks that tapping the connection icon on the main screen opens the device connection dialog,
 * and that the dialog lists only scan results that look like crawler networks. The host is started
 * and the shadow WifiManager is given its scan results before the activity launches, so they are
 * in place before the screen exists.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class DeviceConnectDialogTest {
    /**
     * Has no activity of its own; it finds the composition of the MainActivity launched by
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun wifiLabelOfTheStatusHeaderOpensTheDialogListingCrawlerNetworks() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        // Two results are named like crawler devices, and one is a home network with the strongest
        // signal (-40). The home network must still be left out, which shows that the list is not
        // chosen by signal strength.
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("dSender-7", "02:00:00:00:00:07", "[WPA2-PSK]", -50, 2412),
            ShadowScanResult.newInstance("Drum-2", "02:00:00:00:00:02", "[WPA2-PSK]", -60, 2437),
            ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:09", "[WPA2-PSK]", -40, 2462),
        ))
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            // Dismisses the start-up prompt, then idles so the main screen is composed before the
            // icon is looked up.
            rule.onNodeWithText(context.getString(R.string.yes)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The header's Wi-Fi label is found by its content description "connect_icon".
            rule.onNodeWithContentDescription("connect_icon").performClick()
            rule.waitForIdle()
            // The dialog's title shows that it opened.
            rule.onNodeWithText(context.getString(R.string.device_connection_status)).assertExists()
            rule.onNodeWithText("dSender-7").assertExists()
            rule.onNodeWithText("Drum-2").assertExists()
            // The non-crawler network must be filtered out of the list.
            rule.onNodeWithText("HomeNet").assertDoesNotExist()
        }
    }
}
