/*
 * Runs the main screen through MainScreenHost with a simulated external presentation display and
 * checks that the stream is mirrored there. With the overlay on, the watermark logo appears on
 * both screens. CAM SAT switches the mirror to the rear stream, and OVL 0 lowers the logo count.
 * The rear URL comes from a system property and SecondaryDisplayControl is a shared object, so
 * tearDown clears both after closing the host.
 */
package com.garnelio.robot.pipecrawler.player

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.ui.screens.main.MainScreenHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
/** The host's Surface takes the stand-in player's canvas drawing only in its legacy graphics. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class SecondaryDisplayMirrorTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)

    @After
    fun tearDown() {
        host.close()
        System.clearProperty("crawler.rear.rtsp")
        SecondaryDisplayControl.available = false
        SecondaryDisplayControl.state.value = SecondaryDisplayControl.State()
    }

    /**
     * Counts composed nodes described as "logo", one for each watermark drawn with that key.
     */
    private fun logos() = rule.onAllNodesWithContentDescription("logo").fetchSemanticsNodes().size

    @Test
    fun frontOrBackStreamIsMirroredWithOrWithoutOverlayAsCommanded() {
        // The build model and an external display flagged for presentations are in place before
        // the host opens.
        ShadowBuild.setModel("rk3588")
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        shadowOf(host.app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val back = "rtsp://${camera.ip}:554/back"
        // The mirror must switch to this URL after CAM SAT.
        System.setProperty("crawler.rear.rtsp", back)
        host.open { copy(externalDisplayOverlay = true) }
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        runBlocking { GlobalContext.get().get<GarnelioDao>().insertOrUpdate(WaterMarkEntity(key = "logo", bmp = logo, bmpSize = Size(200, 100))) }
        host.until { SecondaryDisplayControl.available }
        // the logo over the main screen's video and over the mirrored one
        host.until { logos() >= 2 }
        // The baseline is read after one more second, so the later drop is measured against a
        // settled count.
        host.runFor(1000)
        val mirrored = logos()

        assertEquals("", runBlocking { SecondaryDisplayControl.command("CAM", "SAT") })
        host.until { host.playing(back) }
        assertEquals("", runBlocking { SecondaryDisplayControl.command("OVL", "0") })
        // Turning the overlay off must bring the logo count below the baseline.
        host.until { logos() < mirrored }
    }
}
