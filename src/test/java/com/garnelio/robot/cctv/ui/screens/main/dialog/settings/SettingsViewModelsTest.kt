/*
 * Calls the view models directly instead of through the sheet, each test building one with
 * dependencies from the data-layer Koin made for the test instance. waitFor polls a condition,
 * running due main-looper tasks between checks, for up to 10 s. Device-facing tests link the SDK
 * singleton with linkDevice before acting and read results back from sdk.device, the config or the
 * camera. After each test the SDK is released and that Koin is closed, so the next test gets fresh
 * ones.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import com.alratia.cctvsdk.CallBack
import com.alratia.cctvsdk.CameraConfigInfo
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.cctvsdk.LoopbackCamera
import com.alratia.cctvsdk.pointCameraAt
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.ConnCallBack
import com.alratia.cctvsdk.DeviceData
import com.alratia.cctvsdk.DrumData
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.FirmwareBin
import com.garnelio.robot.cctv.data.local.FirmwareModule
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The settings sheet's panels through their view models, with the app's Koin and the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A Koin of its own for this test instance, closed in tearDown.
     */
    private val koin = dataKoin()
    private val configManager = koin.get<ConfigManager>()
    private val sdk = CctvUtil.getInstance()

    @After
    fun tearDown() {
        sdk.release()
        closeDataKoin()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** The crawler and drum linked, this pad holding their control. */
    private fun linkDevice() {
        // Callbacks are left empty: results are read from sdk.device and sdk.drum instead.
        sdk.initSdk(context, object : CallBack {
            override fun crawlerCallback(deviceData: DeviceData?) {}
            override fun cableCallback(cableData: DrumData) {}
        }, object : ConnCallBack {
            override fun crawlerCallback(p0: Int) {}
            override fun cableCallback(p0: Int) {}
        })
        // Opens both links and turns on the options these tests need, after initSdk.
        sdk.cableConn()
        sdk.crawlerConn()
        sdk.setCloudPoty(true)
        sdk.setDraw(true, false)
    }

    @Test
    fun firmwareUpgradeGuardHoldsFromTheCallOn() {
        // A 100-byte PTZ bin in the cache; its module and version go into the FirmwareBin by hand.
        val bin = File(context.cacheDir, "PTZ-1.0.9-upgrade.bin").apply { writeBytes(ByteArray(100)) }
        val model = FirmwareUpgradeViewModel(koin.get<CctvEventManager>())
        model.upgrade(FirmwareBin(bin.path, bin.name, FirmwareModule.PTZ, "1.0.9", bin.lastModified()), false)
        // A second tap right after this one is dropped, not started as a second upgrade.
        assertTrue(model.isUpgrading)
        // The test ends only once the upgrade has finished, before tearDown releases the SDK.
        waitFor("upgrade ended") { !model.isUpgrading }
    }

    @Test
    fun localizationReadsTheSystemClockFormat() {
        val model = LocalizationViewModel(configManager, koin.get<GamepadManager>())
        // The system setting is written before initTimeSettings reads it; "12" must turn hr24 off.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        model.initTimeSettings(context)
        waitFor("12-hour clock") { !configManager.currConfig.hr24 }
    }

    @Test
    fun preferencesManualBrightnessIsClampedAndLeavesAutoMode() {
        val model = PreferencesViewModel(configManager, koin.get(), koin.get<CctvEventManager>())
        // Auto mode on first, so the manual call has to switch it off.
        model.updateAutoBrightness(true)
        // 300 is above the 0 to 255 range of SCREEN_BRIGHTNESS and is stored as 255.
        model.setScreenBrightness(300, context)
        assertEquals(255, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun preferencesResetTheCameraAndSwitchDoubleZoomOnIt() {
        linkDevice()
        val events = koin.get<CctvEventManager>()
        val model = PreferencesViewModel(configManager, koin.get(), events)
        // A non-zero pitch, so the reset is seen as the value returning to 0.
        sdk.device.ptzPitchAngle = 30f
        // Marks the crawler connected in the view state, with the addresses the model reads.
        events.emitState(events.viewState.copy(crawlerConnected = true, padIp = "10.0.2.15", crawlerIp = 15))
        model.cameraReset()
        waitFor("head back at zero") { sdk.device.ptzPitchAngle == 0f }

        LoopbackCamera().use { camera ->
            pointCameraAt(camera, 3)
            model.updateDoubleZoom(false)
            // Both flags move together: zoom off and the operation recorded.
            waitFor("double zoom off") { configManager.currConfig.let { !it.isDoublZoom && it.isDoubleZoomOperated } }
            val info = CameraConfigInfo()
            // Read back from the camera, the digital zoom must be 0 after switching double zoom
            // off.
            FrontCameraUtil.getInstance().getCameraConfig(info)
            assertEquals(0, info.digitalZoom)
            // Released inside use so the camera singleton does not carry into the next test.
            FrontCameraUtil.getInstance().release()
        }
    }
}
