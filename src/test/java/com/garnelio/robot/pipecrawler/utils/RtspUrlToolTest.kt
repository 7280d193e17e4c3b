/*
 * Checks that RtspUrlTool.obtainRtsp finds a LoopbackCamera's front RTSP URL, serial and model
 * through discovery and ONVIF, and writes them into ConfigManager. Those values are cleared first
 * and the camera's address and password are stored. The lookup runs in the tool's job, so the test
 * polls the config and cancels the job whatever the result.
 */
package com.garnelio.robot.pipecrawler.utils

import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dataKoin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RtspUrlToolTest {
    @After
    fun tearDown() = closeDataKoin()

    @Test
    fun frontRtspSerialAndModelFoundThroughDiscoveryAndOnvif() {
        val configManager = dataKoin().get<ConfigManager>()
        LoopbackCamera(password = "onvif-pw").use { camera ->
            configManager.setAndWait {
                it.copy(cameraIp = camera.ip, cameraPassword = camera.password, frontRtsp = "", cameraSerial = "", cameraModel = "")
            }
            val tool = RtspUrlTool(configManager)
            tool.obtainRtsp()
            try {
                val deadline = System.currentTimeMillis() + 30_000
                // Polls every 20 ms for up to 30 s, and the asserts below report what was found if
                // the deadline passes.
                while ((configManager.currConfig.frontRtsp.isEmpty() || configManager.currConfig.cameraModel.isEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
                // the ONVIF service answers only on the port the WS-Discovery reply names
                assertEquals("rtsp://${camera.ip}:554/main?a=1&b=2", configManager.currConfig.frontRtsp)
                assertEquals(camera.serial, configManager.currConfig.cameraSerial)
                assertEquals(camera.model, configManager.currConfig.cameraModel)
            } finally {
                // Cancelled in finally so a failed assertion does not leave the lookup running
                // after the camera closes.
                tool.job?.cancel()
            }
        }
    }
}
