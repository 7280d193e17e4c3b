package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The media jobs, each started from the main screen's bottom bar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class MediaJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun hasText(text: String) =
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        waitFor(text) { hasText(text) }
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

    /** Today's capture folder, as the app names it, holding a photo and a video. */
    private fun captures(): Pair<File, File> {
        val day = File(INNERPATH, "Dsender/Project/" + SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(Date()))
        day.mkdirs()
        val photo = File(day, "pic_002.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val video = File(day, "vid_001.mp4").apply { writeBytes(ByteArray(16)) }
        return photo to video
    }

    /** Starts the app with the bottom bar's labels shown, past the off-network warning. */
    private fun launchMain(): ActivityScenario<MainActivity> {
        startHost(context)
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(isDescription = true) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
        click(context.getString(R.string.yes))
        return scenario
    }

    @Test
    fun mediaSheetListsCapturesOpensAPhotoAndDeletesTheSelection() {
        val (photo, video) = captures()
        launchMain().use {
            click(context.getString(R.string.help_media_gallery))
            waitFor("the capture folder listed") { hasText(photo.parentFile!!.name) && hasText("64*48") }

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
            assertEquals(context.getString(R.string.select_deleted), latestToastText())
            assertFalse(hasText(context.getString(R.string.delete_these_files)))

            // The video's tile checks it, invert moves the check to the photo
            rule.onAllNodesWithContentDescription("media")[1].performClick()
            click(context.getString(R.string.Reverse))
            click(context.getString(R.string.Delete))
            waitFor("the delete prompt") { hasText(context.getString(R.string.delete_these_files)) }
            click(context.getString(R.string.sure))
            assertFalse(photo.exists())
            assertTrue(video.exists())
            assertEquals(context.getString(R.string.files_successfully_deleted), latestToastText())
        }
    }
}
