/*
 * Runs the SewerAI upload from the project sheet against a SewerAiStandInServer started by the
 * test, which accepts only good-key. The test registers one account with one project on the
 * server, points the app at it through the sewerai.base.url system property, and stores an
 * inspection with a video file. It then opens that inspection and its upload page. A wrong key
 * must show the server's error in a toast. After the field is cleared and the good key added,
 * picking the account and project and pressing upload must create one server inspection tied to
 * the project and deliver the video byte for byte.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import sewerai.SewerAiStandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class SewerAiPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit creates a new instance of the class for each test method, so each test gets a freshly
     * started server, and tearDown stops it.
     */
    private val server = SewerAiStandInServer(setOf("good-key")).start()

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps this server's URL from reaching later tests in the same JVM.
        System.clearProperty("sewerai.base.url")
    }

    /**
     * Polls the condition up to 1500 rounds, running the main looper before each check and
     * sleeping 10 ms between rounds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Waits for the text, clicks the first node that shows it, then runs the looper so the click
     * takes effect.
     */
    private fun click(text: String) {
        waitFor("\"$text\"") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The app's toasts (utilcode ToastUtils) carry their text in a custom view.
    private fun toast(): String? {
        fun find(v: View?): TextView? = when (v) {
            is TextView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(ShadowToast.getLatestToast()?.view)?.text?.toString()
    }

    /**
     * The key field is found through its placeholder in the unmerged tree. Add submits whatever
     * the field holds, so an earlier key must be cleared before entering a new one.
     */
    private fun enterKey(key: String) {
        val field = rule.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText("Input API_KEY")), useUnmergedTree = true)[0]
        field.performTextInput(key)
        shadowOf(Looper.getMainLooper()).idle()
        click("Add")
    }

    @Test
    fun addKeyPickAccountAndProjectThenUploadTheSelectedInspection() {
        server.addAccount("acc1", "Acme", "2026-01-01", mapOf("pro1" to "Main St"))
        // Set before the host starts and the activity launches.
        System.setProperty("sewerai.base.url", server.baseUrl)
        startHost(context)
        val dao = GlobalContext.get().get<GarnelioDao>()
        // Each byte is its index cut to a byte, which gives a repeating 256-byte pattern that the
        // final byte comparison checks.
        val video = File(context.filesDir, "vid_1.mp4").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        runBlocking {
            val id = dao.insertInspection(InspectionEntity(location = "MH1-MH2", city = "Springfield", pipeWidth = "300", pipeHeight = "300"))
            dao.insertMedia(MediaEntity(inspectionId = id, path = video.path, type = MediaType.VIDEO))
        }
        // The date group's label is read from the DAO, so the click matches whatever text the list
        // shows.
        val date = runBlocking { dao.getInspectionsGroupedByFullDate(true, "").first() }.keys.single()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(context.getString(R.string.yes))
            scenario.onActivity { it.scope.get<Navigator>().navigate(RouteProjectSheet()) }
            click(date)
            click("MH1-MH2")
            click(context.getString(R.string.upload_to_sewer_ai))

            enterKey("wrong-key")
            // The toast is matched by substring, so the app may surround the server's code and
            // message with its own text.
            waitFor("the server's error") { toast()?.contains("INVALID_API_KEY: API key not recognised") == true }

            // Clears the rejected key, because the next input would otherwise be added to it.
            rule.onAllNodes(hasSetTextAction() and hasText("wrong-key"))[0].performTextClearance()
            enterKey("good-key")
            // The account is listed as its name and owner joined by a colon.
            click("Acme:owner")
            // The project row joins the project name and the date given to addAccount with a
            // full-width colon, not an ASCII one.
            click("Main St：2026-01-01")
            click(context.getString(R.string.upload))

            // uploads maps each server inspection id to its files by name, so polling stops once
            // the video's name appears under any id.
            waitFor("the video on the server") { server.uploads.values.any { video.name in it } }
            // single requires the upload to have created exactly one inspection on the server.
            val sid = server.inspections.keys.single()
            assertEquals("pro1", server.inspections.getValue(sid)["project_sid"].asString)
            assertArrayEquals(video.readBytes(), server.uploads.getValue(sid).getValue(video.name))
        }
    }
}
