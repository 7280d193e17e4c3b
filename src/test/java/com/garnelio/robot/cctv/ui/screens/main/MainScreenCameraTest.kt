package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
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
    fun tearDown() = host.close()

    @Test
    fun atStartTheFrontRtspSerialAndModelAreFoundAndStored() {
        host.open { copy(frontRtsp = "", cameraSerial = "", cameraModel = "") }
        host.until { host.config.currConfig.frontRtsp.isNotEmpty() && host.config.currConfig.cameraModel.isNotEmpty() }
        assertEquals("rtsp://${camera.ip}:554/main?a=1&b=2", host.config.currConfig.frontRtsp)
        assertEquals(camera.serial, host.config.currConfig.cameraSerial)
        assertEquals(camera.model, host.config.currConfig.cameraModel)
    }

    /** The host's Surface takes the stand-in player's canvas drawing only in its legacy graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun aStreamSilentFor3_5sIsFoundAgainThroughRtspUrlToolAndPlays() {
        val found = "rtsp://${camera.ip}:554/main?a=1&b=2"
        host.open()
        host.until { host.config.currConfig.frontRtsp == found && model().viewState.playing }
        val asked = synchronized(camera) { camera.streamUriAnswers }

        camera.dropStreams()
        host.until { !model().viewState.playing }
        // Only a new address (cleared, then found again) starts the player again.
        host.until { model().viewState.playing }
        assertEquals(found, host.config.currConfig.frontRtsp)
        assertEquals(asked + 1, synchronized(camera) { camera.streamUriAnswers })
    }

    private fun model(): MainViewModel {
        var model: MainViewModel? = null
        host.scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }
}
