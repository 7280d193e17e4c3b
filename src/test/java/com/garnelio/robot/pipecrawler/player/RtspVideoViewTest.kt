/*
 * Drives the composable RTSP player under Robolectric against a LoopbackCamera serving the front
 * stream, and checks playback callbacks, photo capture with a watermark, and recording while
 * paused. Each test calls show, which composes the view in a new activity and gives its
 * RtspGlSurfaceView a surface. The test then uses waitFor to run the main looper until a callback
 * or a file reaches the expected state. tearDown ends the activity and drains the looper before it
 * closes the camera.
 */
package com.garnelio.robot.pipecrawler.player

import android.app.Application
import com.alratia.cctvsdk.LoopbackCamera
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.garnelio.robot.pipecrawler.addHostVideoEncoder
import java.util.zip.Inflater
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RtspVideoViewTest {

    private val camera = LoopbackCamera()
    private val url = "rtsp://${camera.ip}:554/front"
    /**
     * Stays null until show builds the activity, and tearDown uses it to end the composition.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    /** Ends the composition, which stops the player. */
    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        // Runs the lifecycle and disposal work queued by destroy before the camera is closed.
        shadowOf(Looper.getMainLooper()).idle()
        camera.close()
    }

    /**
     * Shows [content] and gives the video view its surface, as the window's compositor would. The
     * host's EGL leaves EGL14's "no object" constants unset (its native class init), so they are
     * set here.
     */
    private fun show(content: @Composable () -> Unit) {
        // The constants are written on every call, before any composition can start the player.
        for ((type, name) in listOf(
            EGLDisplay::class.java to "EGL_NO_DISPLAY",
            EGLContext::class.java to "EGL_NO_CONTEXT",
            EGLSurface::class.java to "EGL_NO_SURFACE",
        )) {
            // Each handle class is built through its long constructor, which is made accessible
            // first, and the new object is written into EGL14's static field.
            val none = type.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }
            EGL14::class.java.getField(name).set(null, none.newInstance(0L))
        }
        // setup() takes the activity to resumed, so content set after it is composed on the next
        // looper pass, which the idle below runs.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller
        controller.get().setContent { content() }
        shadowOf(Looper.getMainLooper()).idle()
        val view = findVideoView(controller.get().window.decorView)
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
    }

    private fun findVideoView(view: View): RtspGlSurfaceView {
        // The search is depth-first. A subtree without the view throws, runCatching swallows that,
        // and the non-local return inside it leaves with the first match.
        if (view is RtspGlSurfaceView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            runCatching { return findVideoView(view.getChildAt(i)) }
        }
        // Reached for a leaf that is not the view, or for a group whose children all failed.
        throw NoSuchElementException()
    }

    /**
     * Polls for up to 10 s and runs queued main-looper work each round so callbacks posted there
     * can fire. The final assert fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * Keeps the looper running for ms milliseconds, so ms must stay under waitFor's 10 s limit or
     * its final check fails.
     */
    private fun streamFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }

    /** The host's Surface takes canvas drawing only in its legacy graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun playsTheStream() {
        var size: Pair<Int, Int>? = null
        var firstFrames = 0
        var heartbeats = 0
        show {
            RtspVideoView(
                rtspUrl = url,
                videoWidth = 1920,
                videoHeight = 1080,
                onVideoResolutionApplied = { w, h -> size = w to h },
                onPreviewResolutionApplied = { firstFrames++ },
                onVideoPlaySuccess = { heartbeats++ },
            )
        }
        // Two play-success calls show that the stream kept going past its start.
        waitFor { heartbeats >= 2 }
        // The applied resolution must be 1280×720 even though 1920×1080 was asked for.
        assertEquals(1280 to 720, size)
        // The preview-resolution callback fires once, not once per heartbeat.
        assertEquals(1, firstFrames)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoIsSavedWithWatermarks() {
        val path = File.createTempFile("photo", ".jpg").path
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // An 8×8 red bitmap declared as 200×100, so the photo should show a large red block.
        val marks = listOf(WatermarkUi(tag = "logo", bitmap = logo, bmpWidth = 200, bmpHeight = 100))
        // A sequence counter: raising it from 0 to 1 after composition asks for exactly one photo.
        val request = mutableIntStateOf(0)
        var result: Pair<Boolean, String>? = null
        show {
            RtspVideoView(
                rtspUrl = url,
                videoWidth = 1280,
                videoHeight = 720,
                watermarks = marks,
                photoRequestSeq = request.intValue,
                photoWidth = 1280,
                photoHeight = 720,
                photoPath = { path },
                onPhotoResult = { ok, p -> result = ok to p },
            )
        }
        request.intValue = 1
        waitFor { result != null }

        assertEquals(true to path, result)
        val bytes = File(path).readBytes()
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1280, photo.width)
        // (100, 50) lies inside the 200×100 mark, so this pixel must be strongly red.
        val watermark = photo.getPixel(100, 50)
        assertTrue(Color.red(watermark) > 200 && Color.green(watermark) < 60)
        // (600, 400) lies beyond the mark and must show the video, not red.
        val frame = photo.getPixel(600, 400)
        assertTrue(Color.red(frame) < 60)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordingLeavesOutTheFramesShownWhilePaused() {
        addHostVideoEncoder()
        val video = File.createTempFile("video", ".mp4")
        val recording = mutableStateOf(true)
        val paused = mutableStateOf(false)
        show {
            RtspVideoView(
                rtspUrl = url,
                videoWidth = 1280,
                videoHeight = 720,
                recordWaterMark = recording.value,
                recordPath = video.path,
                pauseRecord = paused.value,
                videoRecordWidth = 640,
                videoRecordHeight = 360,
            )
        }
        waitFor { video.length() > 0 }
        paused.value = true
        // The frame being encoded when the pause came is written within half a second; then the
        // stream runs a second more.
        streamFor(500)
        // This is the baseline after the in-flight frame is written, and it must not grow during
        // the next second of pause.
        val length = video.length()
        streamFor(1000)
        assertEquals(length, video.length())

        paused.value = false
        waitFor { video.length() > length }
        recording.value = false
        // The first 640×360 frame, deflated by the host's encoder.
        val inflater = Inflater().apply { setInput(video.readBytes()) }
        // 640 × 360 × 3 / 2 = 345,600 bytes, one frame at 1.5 bytes per pixel. The 1920×1080
        // buffer is large enough that this size is not capped.
        assertEquals(640 * 360 * 3 / 2, inflater.inflate(ByteArray(1920 * 1080)))
    }
}
