/*
 * Runs the main screen through MainScreenHost with a loopback camera and checks the live video
 * features. These are database watermarks and the grid, photo capture, recording with its CSV and
 * frame payouts, the rear picture-in-picture window, and full screen. Each test opens the host
 * with a config change, then waits in host.until while the looper, the compose clock and the
 * stream move on. Results are read from views, the database and files.
 */
package com.garnelio.robot.cctv.ui.screens.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Canvas
import android.graphics.PointF
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertFalse
import android.util.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.player.RtspGlSurfaceView
import java.io.File
import java.util.zip.Inflater
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MainScreenVideoTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)
    /**
     * A getter, since the Koin graph exists only after host.open starts the app.
     */
    private val dao: GarnelioDao get() = GlobalContext.get().get()

    @After
    fun tearDown() {
        host.close()
        // System properties outlive the test, so the rear stream address is removed before the
        // next test opens the screen.
        System.clearProperty("crawler.rear.rtsp")
    }

    private fun videos(): List<RtspGlSurfaceView> {
        var views = emptyList<RtspGlSurfaceView>()
        // onActivity runs the block on the main thread; the views are collected from the decor
        // view down.
        host.scenario.onActivity { views = host.videoViews(it.window.decorView) }
        return views
    }

    private fun model(): MainViewModel {
        var model: MainViewModel? = null
        // Asking the provider with the activity returns the instance the screen itself uses.
        host.scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    /** Whether the front view draws its picture (its GL surface is up). */
    private fun drawn(): Boolean {
        val latch = CountDownLatch(1)
        var frame: Bitmap? = null
        // The frame arrives through a callback; the latch waits at most 2 s, and a frame still
        // null means the surface did not draw.
        videos()[0].capture(8, 8) { frame = it; latch.countDown() }
        latch.await(2, TimeUnit.SECONDS)
        return frame != null
    }

    /**
     * Clicks at window coordinates through the first root node.
     */
    private fun screen(x: Float, y: Float) = rule.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, y)) }

    private fun center(view: RtspGlSurfaceView): Offset {
        // getLocationInWindow gives the top-left corner, and half the size is added to reach the
        // centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return Offset(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /**
     * Marked active so that captured media is stored under this inspection.
     */
    private fun activeInspection(): Long = runBlocking { dao.insertInspection(InspectionEntity(location = "MH-7", isActive = true)) }

    private fun media(inspection: Long) = runBlocking { dao.getInspectionWithMediaById(inspection)!!.mediaList }

    @Test
    fun liveVideoShowsTheDatabaseWatermarksAndTheGridWhenOn() {
        host.open { copy(videoGridEnabled = true, hr24 = true, disBothed = true) }
        runBlocking { dao.insertOrUpdate(WaterMarkEntity(key = "custom1", text = "MH-7 to MH-8", point = PointF(0f, 0.13f))) }
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
        // Each mark is matched as a substring, with today's date in dd/MM/yyyy form; the logo is
        // found by its content description.
        val marks = listOf("MH-7 to MH-8", today, "Inspection: ", "ABS ", "Speed: ", "Pan ").map { hasText(it, substring = true) }
        for (mark in marks + hasContentDescription("logo")) {
            host.until { rule.onAllNodes(mark).fetchSemanticsNodes().isNotEmpty() }
        }

        // The grid's lines at a third of the picture, over the black behind the video.
        fun lit(view: RtspGlSurfaceView, dx: Int): Boolean {
            var bitmap: Bitmap? = null
            host.scenario.onActivity {
                val root = it.window.decorView
                bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { b -> root.draw(Canvas(b)) }
            }
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // Looks at a third of the view's width at mid height, checking that column and its two
            // neighbours.
            val x = at[0] + view.width / 3 + dx
            // A red channel above 60 counts as a grid line against the black picture; the same
            // check 40 px to the right must fail, so the line is narrow.
            return (-1..1).any { Color.red(bitmap!!.getPixel(x + it, at[1] + view.height / 2)) > 60 }
        }
        host.until { videos().isNotEmpty() }
        assertTrue(lit(videos()[0], 0))
        assertFalse(lit(videos()[0], 40))
    }

    @Test
    fun photoFromTheLiveStreamIsSavedWithWatermarksRegisteredAndPreviewed() {
        host.open { copy(picturePrefix = "PIC", pictureFormat = 0, pictureResolution = 2) }
        val inspection = activeInspection()
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A solid red logo drawn at 200 × 100 covers the pixel at (100, 50) read from the saved
        // photo.
        runBlocking { dao.insertOrUpdate(WaterMarkEntity(key = "logo", bmp = logo, bmpSize = Size(200, 100))) }
        // drawn() confirms the GL surface is up before the capture button is pressed.
        host.until { videos().isNotEmpty() && drawn() }
        host.click(R.string.help_capture_image)

        host.until { media(inspection).any { it.type == MediaType.IMAGE } }
        val photo = File(media(inspection).single { it.type == MediaType.IMAGE }.path)
        assertTrue(photo.name.startsWith("PIC_") && photo.name.endsWith(".jpg"))
        val bitmap = BitmapFactory.decodeFile(photo.path)
        assertEquals(1280, bitmap.width)
        val mark = bitmap.getPixel(100, 50)
        assertTrue(Color.red(mark) > 200 && Color.green(mark) < 60)
        // A preview dialog is open after the save.
        rule.onNode(isDialog()).assertExists()
    }

    @Test
    fun recordStartsAndStopsFromTheRecordButton() {
        host.open { copy(videoPrefix = "VID") }
        val inspection = activeInspection()
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        runBlocking { dao.insertOrUpdate(WaterMarkEntity(key = "logo", bmp = logo, bmpSize = Size(200, 100))) }
        // Recording starts only after the stream plays.
        host.until { model().viewState.playing }
        host.click(R.string.help_record)

        host.until { media(inspection).any { it.type == MediaType.VIDEO } }
        val video = File(media(inspection).single { it.type == MediaType.VIDEO }.path)
        assertTrue(video.name.startsWith("VID_"))
        host.until { video.exists() }
        host.until { runCatching { rule.onNodeWithText("00:01").assertExists() }.isSuccess }
        val early = video.length()
        host.until { runCatching { rule.onNodeWithText("00:02").assertExists() }.isSuccess }
        // The file grew between the 00:01 and 00:02 timer labels, so it is written while recording
        // goes on.
        assertTrue(video.length() > early)

        host.click(R.string.help_record)
        // Stopping writes the telemetry CSV beside the video under the same name.
        host.until { File(video.path.removeSuffix(".mp4") + ".csv").exists() }
        val id = media(inspection).single { it.type == MediaType.VIDEO }.id
        // The frame payout row for the video appears after the recording stops.
        host.until { runBlocking { dao.getFramePayout(id) } != null }

        // The host's encoder gives each NV12 frame deflated (HostStart): the first, at the stream's
        // 1280×720, has the red logo (Y 82, V 240) over the black picture (Y 16).
        val inflater = Inflater().apply { setInput(video.readBytes()) }
        // One NV12 frame at 1280 × 720 is 1,382,400 bytes: a 921,600-byte Y plane plus interleaved
        // chroma at half that size.
        val frame = ByteArray(1280 * 720 * 3 / 2)
        assertEquals(frame.size, inflater.inflate(frame))
        // Data after the first frame means more frames were recorded.
        assertTrue(inflater.finished() && inflater.remaining > 0)
        assertEquals(82, frame[50 * 1280 + 100].toInt() and 0xff)
        // Chroma starts after the Y plane; chroma row 25 covers luma row 50, and byte 101 is the V
        // of the pair for column 100, since NV12 stores U at even and V at odd offsets.
        assertEquals(240, frame[1280 * 720 + 25 * 1280 + 101].toInt() and 0xff)
        // Row 400, column 600 lies outside the logo, where the picture's luma is 16.
        assertEquals(16, frame[400 * 1280 + 600].toInt() and 0xff)
    }

    @Test
    fun rearWindowShowsSwapsOnTapAndDrags() {
        // The crawler's rear camera: a second stream of the camera stand-in.
        System.setProperty("crawler.rear.rtsp", "rtsp://${camera.ip}:554/back")
        // Control is taken first; the rear camera button is pressed only after that.
        host.open { copy(backSize = 640 to 360) }.takeControl()
        host.click(R.string.help_front_rear_camera)
        host.until { videos().size == 2 }
        // the rear stream plays: its size is the one the stand-in player reports
        host.until { host.config.currConfig.let { it.backRtsp.endsWith("/back") && it.backSize == 1280 to 720 } }
        val (front, back) = videos()
        // The rear view starts as the small window.
        assertTrue(back.width < front.width)

        center(back).let { screen(it.x, it.y) }
        // Tapping the small window swaps the two, so the front becomes the smaller one.
        host.until { front.width < back.width }

        val before = center(front)
        // A 400 ms drag of 300 × 200 px from the small window's centre must move it.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { swipe(before, before + Offset(300f, 200f), 400) }
        host.until { center(front) != before }
        assertNotEquals(before, center(front))
    }

    @Test
    fun fullScreenOnAndOffAgain() {
        host.open()
        host.until { videos().isNotEmpty() }
        val normal = videos()[0].width
        host.click(R.string.help_full_screen)
        // In full screen the front view spans the whole 2560-px width of this mdpi qualifier.
        host.until { videos()[0].width == 2560 }

        // Tapping the full-screen video leaves full screen.
        center(videos()[0]).let { screen(it.x, it.y) }
        host.until { videos()[0].width == normal }
        // The full-screen button's help label shows again once the normal layout is back.
        rule.onNodeWithText(host.app.getString(R.string.help_full_screen)).assertExists()
    }
}
