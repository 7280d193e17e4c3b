/*
 * Drives FrontCameraUtil against a LoopbackCamera and checks each command by the state the fake
 * camera records or by what the util reads back. Each test first writes the camera's address,
 * password and a type into the shared settings. Type 3 exercises the hy* state and type 0 the hh*
 * state, so the same util calls are checked on both paths.
 */
package com.alratia.cctvsdk

import android.util.Base64
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dataKoin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Points the front camera of the settings at [camera], of [type]. */
fun pointCameraAt(camera: LoopbackCamera, type: Int) {
    // Copies the current settings and replaces only the camera fields, so the util finds the
    // loopback camera's address and password.
    dataKoin().get<ConfigManager>().setAndWait { it.copy(cameraIp = camera.ip, cameraType = type, cameraPassword = camera.password) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrontCameraUtilTest {
    private val camera = LoopbackCamera()
    private val front get() = FrontCameraUtil.instance

    private fun use(type: Int) {
        pointCameraAt(camera, type)
    }

    /**
     * The util is released before the camera it talks to is closed. Koin is stopped last, so the
     * next test's dataKoin() starts again from dataModule.
     */
    @After
    fun tearDown() {
        FrontCameraUtil.getInstance().release()
        camera.close()
        closeDataKoin()
    }

    @Test
    fun zoomInOutAndLevelOnHy() {
        use(3)
        // Command 1 then 0 leaves the camera at 200, which getZoomRation reports as "2.0"; command
        // 2 then returns it to "1.0".
        front.zoomControl(1)
        front.zoomControl(0)
        assertEquals(200, camera.hyZoomRation)
        assertEquals("2.0", front.getZoomRation())
        front.zoomControl(2)
        assertEquals("1.0", front.getZoomRation())
    }

    @Test
    fun focusFarNearAndAutoOnHy() {
        use(3)
        // Focus moves in steps of 10: one command 1 gives 510, and two command 2s then bring it to
        // 490.
        front.focuseControl(1)
        assertEquals(510, camera.hyFocus)
        front.focuseControl(2)
        front.focuseControl(2)
        assertEquals(490, camera.hyFocus)
        // false writes "semiautomatic" into both the roadway and auto focus sections; true is
        // checked on the roadway section only.
        front.setFocuseModel(false)
        assertEquals("semiautomatic", camera.hyVideoIn.getJSONObject("roadway").getJSONObject("focus").getString("mode"))
        assertEquals("semiautomatic", camera.hyVideoIn.getJSONObject("auto").getJSONObject("focus").getString("mode"))
        front.setFocuseModel(true)
        assertEquals("auto", camera.hyVideoIn.getJSONObject("roadway").getJSONObject("focus").getString("mode"))
        front.focusOnePushTrigger()
        assertEquals(1, camera.hyOneKeyFocus)
    }

    @Test
    fun osdTextSetOnHy() {
        use(3)
        // The text is stored Base64-encoded without line wrapping. A second OsdInfo, even one with
        // null text, turns the time title on.
        front.setOsd(listOf(OsdInfo(5, 6, 1, 2, "PIPE 7")), OsdInfo(1, 2, 1, 3, null))
        val slot = camera.hyOsd.getJSONArray("custom").getJSONObject(0)
        assertEquals("PIPE 7", String(Base64.decode(slot.getString("data"), Base64.NO_WRAP)))
        assertTrue(slot.getBoolean("enable"))
        assertEquals(49, slot.getJSONArray("rect").getInt(0))
        assertTrue(camera.hyOsd.getJSONObject("timeTitle").getBoolean("enable"))
        // setOsd also closes the zoom magnifier
        assertEquals("close", camera.hyPtzOsd.getJSONObject("zoomOsd").getString("mode"))
    }

    @Test
    fun osdTextSetOnHh() {
        use(0)
        // With a null second OsdInfo, only text slot 1 is enabled and the date-time overlay stays
        // off; the camera stores these flags as the strings "1" and "0".
        front.setOsd(listOf(OsdInfo(10, 20, 1, 3, "MH-12")), null)
        assertEquals("MH-12", camera.hhOsd["OSD1Str"])
        assertEquals("1", camera.hhOsd["Text1OSDEnable"])
        assertEquals("0", camera.hhOsd["Text2OSDEnable"])
        assertEquals("0", camera.hhOsd["DTimeOSDEnable"])
    }

    @Test
    fun whiteBalanceSetAndReadBackOnHh() {
        use(0)
        // When read back, the second argument lands in wbBlue and the third in wbRed: (1, 40, 20)
        // gives blue 40 and red 20.
        front.setWhiteBalance(1, 40, 20)
        val info = CameraConfigInfo()
        assertEquals(0, front.getCameraConfig(info))
        assertEquals(1, info.wbModel)
        assertEquals(20, info.wbRed)
        assertEquals(40, info.wbBlue)
        front.setWhiteBalance(0, 40, 20)
        front.getCameraConfig(info)
        assertEquals(0, info.wbModel)
    }

    @Test
    fun exposureSetAndReadBackOnHh() {
        use(0)
        front.setExposureModel(1, 0, 3, 35)
        val info = CameraConfigInfo()
        assertEquals(0, front.getCameraConfig(info))
        assertEquals(1, info.expMode)
        assertEquals(30, info.gain) // level 3 -> AGC 8, read back as level 3
        front.setExposureModel(0, 0, 0, 0)
        front.getCameraConfig(info)
        assertEquals(0, info.expMode)
    }

    @Test
    fun whiteBalanceExposureAndDigitalZoomReadOnHy() {
        use(3)
        front.setWhiteBalance(1, 30, 70)
        // On this type the gain comes back as given (25), and the second and third arguments come
        // back as iris 4 and shutter 3.
        front.setExposureModel(2, 4, 3, 25)
        assertEquals(0, front.setDigitalZoom(true))
        val info = CameraConfigInfo()
        front.getCameraConfig(info)
        assertEquals(1, info.wbModel)
        assertEquals(70, info.wbRed)
        assertEquals(30, info.wbBlue)
        assertEquals(2, info.expMode)
        assertEquals(25, info.gain)
        assertEquals(4, info.iris)
        assertEquals(3, info.shutter)
        assertEquals(1, info.digitalZoom)
        assertEquals(0, front.setDigitalZoom(false))
        // The same CameraConfigInfo is reused; this read overwrites digitalZoom with 0.
        front.getCameraConfig(info)
        assertEquals(0, info.digitalZoom)
    }
}
