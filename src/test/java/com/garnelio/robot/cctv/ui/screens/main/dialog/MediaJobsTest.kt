/*
 * UI tests for the media jobs reached from the main screen's bottom bar: browsing and deleting
 * captures, exporting to a removable drive, annotating a photo, choosing the picture format, and
 * opening an inspection's media in the pager. Each test either writes capture files into today's
 * folder under INNERPATH or takes a photo from a LoopbackCamera stream. It then launches
 * MainActivity through launchMain and drives the composed screen by text and content description,
 * polling with waitFor between steps. Results are checked on disk, in the DAO, in ConfigManager's
 * current config and in the latest toast. The camera is created lazily and closed after a test
 * only if one was made.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.SemanticsMatcher
import com.alratia.cctvsdk.LoopbackCamera
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.media3.ui.PlayerView
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.utils.createPath
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.player.RtspGlSurfaceView
import com.garnelio.robot.pipecrawler.startHost
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder

/** The media jobs, each started from the main screen's bottom bar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class MediaJobsTest {
    /**
     * Has no activity of its own; it finds the composition of the MainActivity launched by
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so tests that take no photo never start a camera; tearDown checks isInitialized before
     * closing it.
     */
    private val camera = lazy { LoopbackCamera() }

    @After
    fun tearDown() {
        if (camera.isInitialized()) camera.value.close()
    }

    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks after each idle of the main looper, for up to 1000 rounds of 10 ms.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Unlike onNodeWithText, this returns false instead of failing when no node carries the text.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for the text to appear, then clicks the node that carries it; onNodeWithText fails if
     * more than one node carries that text.
     */
    private fun click(text: String) {
        waitFor(text) { shows(text) }
        rule.onNodeWithText(text).performClick()
        idle()
    }

    // The app's toasts (utilcode ToastUtils) carry their text in a custom view.
    private fun latestToastText(): String? {
        fun find(v: View?): TextView? = when (v) {
            is TextView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(ShadowToast.getLatestToast()?.view)?.text?.toString()
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match of the given type.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Starts the app with the bottom bar's labels shown, past the off-network warning; with camera,
     * the front stream on this machine and the video view given its surface, as the window's
     * compositor would.
     */
    private fun launchMain(camera: Boolean = false): ActivityScenario<MainActivity> {
        startHost(context)
        // Done before the activity launches, so the screen reads the changed config from its first
        // frame.
        GlobalContext.get().get<ConfigManager>().setAndWait {
            // frontSize is set to 1920x1080 so that the wait below can tell when the stream's
            // 1280x720 has replaced it.
            it.copy(isDescription = true, frontRtsp = if (camera) "rtsp://${this.camera.value.ip}:554/front" else it.frontRtsp, frontSize = 1920 to 1080)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
        click(context.getString(R.string.yes))
        if (camera) {
            // Hands the video view a surface by calling its texture listener directly.
            scenario.onActivity { findView(it.window.decorView, RtspGlSurfaceView::class.java)!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360) }
            // the stream's size, saved with the rest of the config the screen last read, is in before the test changes it
            waitFor("the stream's size") { GlobalContext.get().get<ConfigManager>().currConfig.frontSize == 1280 to 720 }
        }
        return scenario
    }

    /** Today's capture folder, as the app names it, holding a photo and a video. */
    private fun captures(): Pair<File, File> {
        // The day folder is named with the English month name, the day and the four-digit year,
        // the same way the app names its capture folders.
        val day = File(INNERPATH, "Dsender/Project/" + SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(Date()))
        day.mkdirs()
        val photo = File(day, "pic_002.jpg")
        // A 64x48 JPEG, which the gallery labels "64*48".
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A 16-byte file; its name and path are what the tests check.
        val video = File(day, "vid_001.mp4").apply { writeBytes(ByteArray(16)) }
        return photo to video
    }

    /**
     * Waits for the preview, which shows a countdown starting at 5. It then expects exactly one
     * file under Dsender/Project, so it suits only tests that do not call captures() first.
     */
    private fun takePhoto(): File {
        click(context.getString(R.string.help_capture_image))
        waitFor("the photo preview") { shows(context.getString(R.string.photo_edit_countdown, 5)) }
        return File(INNERPATH, "Dsender/Project").walk().single { it.isFile }
    }

    /**
     * Counts pixels that are strongly red: red above 200, with green and blue below 60.
     */
    private fun redPixels(file: File): Int {
        val bmp = BitmapFactory.decodeFile(file.path)
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return px.count { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 }
    }

    @Test
    fun mediaSheetListsCapturesOpensAPhotoAndDeletesTheSelection() {
        val (photo, video) = captures()
        launchMain().use {
            click(context.getString(R.string.help_media_gallery))
            // Waits for both the day folder's name and the photo's size label.
            waitFor("the capture folder listed") { shows(photo.parentFile!!.name) && shows("64*48") }

            // A tap on a tile opens the photo full size
            rule.onAllNodesWithContentDescription("media")[0].performClick()
            waitFor("the photo shown") {
                rule.onAllNodesWithContentDescription(photo.name).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithContentDescription("back").performClick()
            idle()

            // All, then invert, leaves nothing to delete
            click(context.getString(R.string.selection))
            click(context.getString(R.string.all_in))
            click(context.getString(R.string.Reverse))
            click(context.getString(R.string.Delete))
            // The toast is shown, and no delete prompt opens, when nothing is selected.
            assertEquals(context.getString(R.string.select_deleted), latestToastText())
            assertFalse(shows(context.getString(R.string.delete_these_files)))

            // The video's tile checks it, invert moves the check to the photo
            rule.onAllNodesWithContentDescription("media")[1].performClick()
            click(context.getString(R.string.Reverse))
            click(context.getString(R.string.Delete))
            waitFor("the delete prompt") { shows(context.getString(R.string.delete_these_files)) }
            click(context.getString(R.string.sure))
            // Only the photo, which holds the check after the inversion, is deleted.
            assertFalse(photo.exists())
            assertTrue(video.exists())
            assertEquals(context.getString(R.string.files_successfully_deleted), latestToastText())
        }
    }

    @Test
    fun exportCopiesTheChosenFilesIntoANewFolderOnTheUsbDrive() {
        // A temp directory registered as a removable, mounted volume before launch, so the export
        // dialog can open it.
        val usb = Files.createTempDirectory("usb").toFile()
        val volume = StorageVolumeBuilder("usb1", usb, "USB drive", Process.myUserHandle(), "mounted")
            .setIsPrimary(false).setIsRemovable(true).build()
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        val (photo, video) = captures()
        launchMain().use {
            click(context.getString(R.string.help_media_gallery))
            waitFor("the capture folder listed") { shows("64*48") }
            click(context.getString(R.string.selection))
            // Only the first tile, the photo, is selected, so the export count must be 1.
            rule.onAllNodesWithContentDescription("media")[0].performClick()
            click(context.getString(R.string.Export))

            waitFor("the USB drive opened") { shows(usb.absolutePath) }
            click(context.getString(R.string.export_create_folder))
            // The folder name goes into the one text field on screen.
            rule.onNode(hasSetTextAction()).performTextInput("report")
            // Two nodes read "sure" at this point; the second is clicked to confirm the new
            // folder.
            rule.onAllNodesWithText(context.getString(R.string.sure))[1].performClick()
            waitFor("the new folder opened") { shows(File(usb, "report").absolutePath) }
            // Once the folder dialog has closed, a single "sure" remains, and it confirms the
            // export.
            rule.onNodeWithText(context.getString(R.string.sure)).performClick()

            waitFor("the finished toast") { latestToastText() == context.getString(R.string.export_finish, 1) }
            assertEquals(listOf(photo.name), File(usb, "report").list()!!.toList())
            assertTrue(photo.readBytes().contentEquals(File(usb, "report/${photo.name}").readBytes()))
            waitFor("the dialog closed") { !shows(context.getString(R.string.export_create_folder)) }
            // The export copies: the source files stay where they are.
            assertTrue(video.exists())
        }
    }

    @Test
    fun annotatedPhotoIsSavedAsNewAndRegistered() {
        launchMain(camera = true).use {
            val dao = GlobalContext.get().get<GarnelioDao>()
            // The inspection is active, so the edited photo should be registered to it.
            val inspection = runBlocking { dao.insertInspection(InspectionEntity(location = "MH1", isActive = true)) }
            val photo = takePhoto()
            // The preview's countdown label is tapped while it still reads 5.
            rule.onNodeWithText(context.getString(R.string.photo_edit_countdown, 5)).performClick()
            idle()

            click(context.getString(R.string.photo_edit_rectangle))
            val canvas = context.getString(R.string.photo_edit_canvas)
            waitFor("the photo in the editor") { rule.onAllNodesWithContentDescription(canvas).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription(canvas).performTouchInput {
                // Drags from 30% to 70% of the canvas, drawing a rectangle across its middle.
                swipe(percentOffset(0.3f, 0.3f), percentOffset(0.7f, 0.7f))
            }
            click(context.getString(R.string.photo_edit_save))
            click(context.getString(R.string.photo_edit_save_new))

            waitFor("the saved toast") { latestToastText() == context.getString(R.string.photo_edit_saved) }
            // The new file sits in the same folder, named with the original's base name followed
            // by "_edited_".
            val edited = photo.parentFile!!.listFiles()!!.single { it.name.startsWith(photo.nameWithoutExtension + "_edited_") }
            // The original keeps no red pixels, while the saved copy carries the drawn rectangle.
            assertEquals(0, redPixels(photo))
            assertTrue(redPixels(edited) > 100)
            // The edited file's media row must point at the active inspection.
            assertEquals(inspection, runBlocking { dao.queryVideoMediaEntity(edited.absolutePath) }?.inspectionId)
        }
    }

    @Test
    fun mediaFormatIsSavedAndUsedByTheNextCapture() {
        launchMain(camera = true).use { scenario ->
            val config = GlobalContext.get().get<ConfigManager>()
            // The media format button is the first of the two labelled Settings
            rule.onAllNodesWithText(context.getString(R.string.help_settings))[0].performClick()
            // The first click opens the format choice showing JPEG; the second picks PNG.
            click("JPEG")
            click("PNG")
            // After PNG is chosen, two "Native" labels show; the second is the picture resolution.
            waitFor("the picture resolution") { rule.onAllNodesWithText("Native").fetchSemanticsNodes().size == 2 }
            rule.onAllNodesWithText("Native")[1].performClick()
            click("1920 x 1080")
            // The second text field holds the file name prefix.
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Pipe7")
            waitFor("the format saved") {
                // Format 1 and resolution 1 are the values the test expects after choosing PNG and
                // 1920 x 1080.
                config.currConfig.let { it.pictureFormat == 1 && it.pictureResolution == 1 && it.picturePrefix == "Pipe7" }
            }
            // Closes the settings before taking the photo.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            idle()

            val photo = takePhoto()
            // The prefix, an underscore, 14 digits and the .png extension.
            assertTrue(photo.name, photo.name.matches(Regex("Pipe7_\\d{14}\\.png")))
            // Reads only the header, giving the type and size without decoding the pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(photo.path, bounds)
            assertEquals("image/png" to (1920 to 1080), bounds.outMimeType to (bounds.outWidth to bounds.outHeight))
        }
    }

    @Test
    fun twoCapturesInOneSecondKeepBothFiles() {
        startHost(context)
        // Writes to the first path so that it exists before the second path is asked for; the
        // second path must differ from it.
        val first = false.createPath().apply { writeText("first") }
        assertNotEquals(first, false.createPath())
    }

    @Test
    fun inspectionPhotoAndVideoOpenInThePager() {
        val (photo, video) = captures()
        launchMain().use { scenario ->
            val dao = GlobalContext.get().get<GarnelioDao>()
            runBlocking {
                // The inspection is not active, so recording offers the project sheet instead of
                // starting.
                val id = dao.insertInspection(InspectionEntity(location = "MH7"))
                dao.insertMediaList(listOf(MediaEntity(inspectionId = id, path = photo.path, type = MediaType.IMAGE),
                    MediaEntity(inspectionId = id, path = video.path, type = MediaType.VIDEO)))
            }
            // Recording with no active inspection offers the project sheet
            click(context.getString(R.string.help_record))
            click(context.getString(R.string.sure))
            // Clicks the one date group the DAO reports, taking the label from the grouped query's
            // key.
            click(runBlocking { dao.getInspectionsGroupedByFullDate(true, "").first() }.keys.single())
            click("MH7")
            waitFor("the detail") { shows(context.getString(R.string.location_val, "MH7")) }

            // The first thumbnail opens the photo zoomable; a swipe brings the video, its player started
            rule.onAllNodes(hasClickAction()).filter(SemanticsMatcher("thumbnail") { it.size.height == 180 })[0].performClick()
            waitFor("the photo shown") {
                rule.onAllNodesWithContentDescription("Inspection Image").fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText(photo.name).assertExists()
            rule.onNodeWithContentDescription("Inspection Image").performTouchInput { swipeLeft() }
            waitFor("the video page") { shows(video.name) }
            scenario.onActivity {
                // The project sheet stands in its own (dialog) window
                val view = findView(ShadowDialog.getLatestDialog().window!!.decorView, PlayerView::class.java)!!
                // Presses play through the player view's own button, then checks the media item
                // and playWhenReady.
                view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)!!.performClick()
                val player = view.player!!
                // The media item's URI must be the video file's path.
                assertEquals(Uri.parse(video.path), player.currentMediaItem!!.localConfiguration!!.uri)
                assertTrue(player.playWhenReady)
            }
        }
    }
}
