/*
 * Drives LightEventPopup against a linked SDK singleton and a Koin holding only a ConfigManager
 * and a CctvEventManager, both started before the popup is shown. A single tap on the forward
 * level bar must both store the level in the config and reach the device state. After the test,
 * Koin is stopped and the SDK released.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import android.app.Application
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.CallBack
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.ConnCallBack
import com.alratia.cctvsdk.DeviceData
import com.alratia.cctvsdk.DrumData
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.ui.showContent
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import com.garnelio.robot.cctv.data.local.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application keeps the app's startup out; at mdpi one dp is one pixel, so the tap offset
 * below is in dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1440dp-mdpi")
class LightEventPopupTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
        CctvUtil.getInstance().release()
    }

    @Test
    fun forwardLightLevelIsKeptAndReachesTheHead() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val configManager = ConfigManager(context)
        // Only these two singles exist in Koin, registered before the popup is shown.
        startKoin { modules(module { single { configManager }; single { CctvEventManager() } }) }
        val sdk = CctvUtil.getInstance()
        // Linked with empty callbacks; the level is read from sdk.device directly.
        sdk.initSdk(context, object : CallBack {
            override fun crawlerCallback(deviceData: DeviceData?) {}
            override fun cableCallback(cableData: DrumData) {}
        }, object : ConnCallBack {
            override fun crawlerCallback(p0: Int) {}
            override fun cableCallback(p0: Int) {}
        })
        sdk.cableConn()
        sdk.crawlerConn()
        sdk.setCloudPoty(true)
        showContent { LightEventPopup() }
        // The forward level bar: panel at (20, 560) dp, 490 x 520; its 40 x 360 bar is the first of
        // two columns in the 180 dp strip at the panel's end, and ends at the panel's inner bottom.
        rule.onRoot().performTouchInput { click(Offset(377.5f, 712f)) }
        // Up to 30 s for the level to reach the device state.
        rule.waitUntil(30_000) { sdk.device.lightFrontPowerState == 10 }
        // The same level must be stored in the config, awaited through await.
        assertTrue(configManager.await { it.frontLight == 10 })
    }
}
