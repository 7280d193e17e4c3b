package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.cctvsdk.LoopbackCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A class of its own: the app's RtspUrlTool lives as long as the process, so a run before it would keep writing the settings
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MainScreenCameraTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)

    @After
    fun tearDown() {
        host.scenario.close()
        FrontCameraUtil.getInstance().release()
        camera.close()
    }

    @Test
    fun atStartTheFrontRtspSerialAndModelAreFoundAndStored() {
        host.open { copy(frontRtsp = "", cameraSerial = "", cameraModel = "") }
        host.until { host.config.currConfig.frontRtsp.isNotEmpty() && host.config.currConfig.cameraModel.isNotEmpty() }
        assertEquals("rtsp://${camera.ip}:554/main?a=1&b=2", host.config.currConfig.frontRtsp)
        assertEquals(camera.serial, host.config.currConfig.cameraSerial)
        assertEquals(camera.model, host.config.currConfig.cameraModel)
    }
}
