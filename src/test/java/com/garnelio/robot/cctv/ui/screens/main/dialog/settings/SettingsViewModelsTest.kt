package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.CallBack
import com.alratia.cctvsdk.CameraConfigInfo
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.cctvsdk.LoopbackCamera
import com.alratia.cctvsdk.pointCameraAt
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.ConnCallBack
import com.alratia.cctvsdk.DeviceData
import com.alratia.cctvsdk.DrumData
import com.blankj.utilcode.util.ConvertUtils
import com.garnelio.robot.cctv.data.local.ApkUpdateScanner
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.local.apkNamed
import kotlinx.coroutines.runBlocking
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The settings sheet's panels through their view models, with the app's Koin and the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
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
        sdk.setDraw(true, false)
    }

    @Test
    fun localizationSwitchesLanguageAndKeepsTimeZoneAndClock() {
        val model = LocalizationViewModel(configManager, koin.get<GamepadManager>())
        model.updateConfigLanguage(4)
        waitFor("language") { configManager.currConfig.language == "fr" }

        val index = model.timeZoneList.indexOfFirst { it.id == "Asia/Tokyo" }
        model.updateTimeZone(index)
        waitFor("time zone") { configManager.currConfig.timeZoneName == "Asia/Tokyo" }
        assertEquals(index, configManager.currConfig.timeZone)

        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        model.initTimeSettings(context)
        waitFor("12-hour clock") { !configManager.currConfig.hr24 }
    }

    @Test
    fun preferencesSetBrightnessAndSwitches() {
        val model = PreferencesViewModel(configManager, koin.get(), koin.get<CctvEventManager>())
        model.updateAutoBrightness(true)
        assertTrue(model.autoBrightness)
        model.setScreenBrightness(300, context)
        assertEquals(255, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))

        val before = configManager.currConfig
        model.updatePtzSpeedMatch(!before.ptzSpeedMatchEnabled)
        model.updateExternalDisplayOverlay(!before.externalDisplayOverlay)
        waitFor("switches saved") {
            configManager.currConfig.ptzSpeedMatchEnabled != before.ptzSpeedMatchEnabled &&
                configManager.currConfig.externalDisplayOverlay != before.externalDisplayOverlay
        }
    }

    @Test
    fun preferencesResetTheCameraAndSwitchDoubleZoomOnIt() {
        linkDevice()
        val events = koin.get<CctvEventManager>()
        val model = PreferencesViewModel(configManager, koin.get(), events)
        sdk.device.ptzPitchAngle = 30f
        events.emitState(events.viewState.copy(crawlerConnected = true, padIp = "10.0.2.15", crawlerIp = 15))
        model.cameraReset()
        waitFor("head back at zero") { sdk.device.ptzPitchAngle == 0f }

        LoopbackCamera().use { camera ->
            pointCameraAt(camera, 3)
            model.updateDoubleZoom(false)
            waitFor("double zoom off") { configManager.currConfig.let { !it.isDoublZoom && it.isDoubleZoomOperated } }
            val info = CameraConfigInfo()
            FrontCameraUtil.getInstance().getCameraConfig(info)
            assertEquals(0, info.digitalZoom)
            FrontCameraUtil.getInstance().release()
        }
    }

    @Test
    fun maintenanceShowsVersionAndCacheAndClearsIt() {
        File(context.cacheDir, "frames.tmp").writeBytes(ByteArray(2048))
        // The storage the app sees: the root its external files dir sits under.
        val storage = File(context.getExternalFilesDir(null)!!.path.substringBefore("/Android"))
        val apk = apkNamed(storage, "newer.apk", "1.0.9-Beta.1")
        val model = MaintenanceViewModel(configManager, koin.get<ApkUpdateScanner>())
        model.initFirst()
        waitFor("version") { model.currentVersion.value.isNotEmpty() }
        assertNotEquals("Unknown", model.currentVersion.value)
        waitFor("update found") { model.latestUpdate.value?.filePath == apk.absolutePath }
        model.installUpdate()
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install?.action)
        waitFor("cache size") { model.cacheSize.value == ConvertUtils.byte2FitMemorySize(2048) }
        model.clearAppCache()
        waitFor("cache cleared") { model.cacheSize.value == ConvertUtils.byte2FitMemorySize(0) }
        assertTrue(context.cacheDir.listFiles()!!.isEmpty())
    }

    @Test
    fun componentsShowSerialsAndUsageTotals() {
        val dao = koin.get<GarnelioDao>()
        val events = koin.get<CctvEventManager>()
        configManager.setAndWait { it.copy(wifiName = "AB-C_1", cameraSerial = "CAM-5") }
        events.emitState(events.viewState.copy(cableFirwareVersion = "V1.2.3", crawlerUid = "CRW-9"))
        runBlocking {
            dao.updateUsage("ABC1123", 0, 3_600_000, 1_000)
            dao.updateUsage("CRW-9", 1, 60_000, 500)
            dao.updateUsage("CRW-9", 1, 60_000, 700)
        }
        val model = ComponentsViewModel(events, dao, configManager)
        model.loadUsageStats()
        waitFor("usage") { model.usageStats.size == 2 }
        assertEquals(listOf("ABC1123", "CRW-9", "CAM-5"), listOf(model.cableSn, model.crawlerSn, model.cameraSn))
        assertEquals(3_600_000L to 1_000L, model.usageStats.getValue(0).let { it.totalDurationMillis to it.totalDistanceMm })
        assertEquals(120_000L to 1_200L, model.usageStats.getValue(1).let { it.totalDurationMillis to it.totalDistanceMm })
    }

    @Test
    fun calibrationReachesTheDevice() {
        linkDevice()
        val model = CalibrationViewModel(koin.get(), configManager, koin.get())
        sdk.device.ptzPitchAngle = 12f
        model.ptzCalibration(PtzCalibrationPos.PitchZero, true)
        waitFor("pitch zeroed") { sdk.device.ptzPitchAngle == 0f }
        sdk.device.craneHeight = 40
        model.liftCalibration(LiftCalibrationPos.Highest, true)
        waitFor("crane highest") { sdk.device.craneHeightMax == 40 }
        model.cableTorqueCalibration(37)
        waitFor("torque") { sdk.drum.DrumTorqueCalibrationNum == 37 }
    }

    @Test
    fun firmwareBinsListedAndUpgradeSucceedsOrFails() {
        val bin = File(Environment.getExternalStorageDirectory(), "Update/PTZ-C20-1.0.8-upgrade.bin")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        val model = FirmwareUpgradeViewModel(koin.get())
        model.scan()
        waitFor("bins") { model.bins.value.isNotEmpty() }
        val found = model.bins.value.single()
        assertEquals(bin.absolutePath, File(found.path).absolutePath)

        model.upgrade(found, false)
        waitFor("failed") { model.upgradeState.value is UpgradeUiState.Failed }
        assertEquals(-1, (model.upgradeState.value as UpgradeUiState.Failed).code)

        linkDevice()
        model.resetUpgradeState()
        model.upgrade(found, false)
        waitFor("success") { model.upgradeState.value is UpgradeUiState.Success }
    }
}
