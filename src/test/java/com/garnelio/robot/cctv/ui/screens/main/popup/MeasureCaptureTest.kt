package com.garnelio.robot.cctv.ui.screens.main.popup

import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.ui.screens.main.MainScreenHost
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.ui.screens.main.topWindowBitmap
import com.garnelio.robot.pipecrawler.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The measure popup's dialogs on the live frame they asked for, to the saved result image. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MeasureCaptureTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)
    private val dao: GarnelioDao get() = GlobalContext.get().get()

    @After
    fun tearDown() = host.close()

    private fun model(): MainViewModel {
        var model: MainViewModel? = null
        host.scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    private fun shows(text: Int) = rule.onAllNodesWithText(host.app.getString(text)).fetchSemanticsNodes().isNotEmpty()

    /** The main screen's measure button, then the popup's button at [index]. */
    private fun tapInMeasurePopup(index: Int) {
        rule.onAllNodesWithText(host.app.getString(R.string.help_measure)).onFirst().performClick()
        host.until { rule.onAllNodes(isPopup()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Button Icon") and hasAnyAncestor(isPopup()))[index].performClick()
    }

    /** The popup's dialog at [index], up with its text [title]. */
    private fun openFromMeasurePopup(index: Int, title: Int) {
        tapInMeasurePopup(index)
        host.until { shows(title) }
    }

    /** With control taken and the stream playing, an active inspection; returns it. */
    private fun activeInspection(): Long {
        host.open().takeControl()
        host.until { model().viewState.playing }
        return runBlocking { dao.insertInspection(InspectionEntity(location = "MH-3", isActive = true)) }
    }

    /**
     * With an active inspection, opens the measure popup's dialog at [index] (its text [title])
     * and waits until it has taken the live frame it asked for; returns the inspection.
     */
    private fun openOnTheLiveFrame(index: Int, title: Int): Long {
        val inspection = activeInspection()
        val main = model()
        // The frame comes back from the GL thread and the dialog clears it once taken: each write is watched.
        var published = false
        val writes = Snapshot.registerGlobalWriteObserver { published = published || main.viewState.waterBmp != null }
        openFromMeasurePopup(index, title)
        host.until { published && main.viewState.waterBmp == null }
        writes.dispose()
        // The measure views size their picture in their draw pass: the dialog's window is drawn.
        topWindowBitmap()
        host.until { true }
        return inspection
    }

    /** The result image, [width] px wide, saved as the inspection's media, after [save] is pressed. */
    private fun savedAsMedia(inspection: Long, width: Int = 1280) {
        host.click(R.string.save)
        host.until { runBlocking { dao.getInspectionWithMediaById(inspection)!!.mediaList }.isNotEmpty() }
        val saved = File(runBlocking { dao.getInspectionWithMediaById(inspection)!!.mediaList }.single().path)
        assertEquals(width, BitmapFactory.decodeFile(saved.path).width)
    }

    /** The dialog's picture spans the 1920 x 1080 dp under its title (mdpi: px), from (320, 320). */
    private fun onPicture(x: Float, y: Float) = Offset(320f + 1920f * x, 320f + 1080f * y)

    private fun dialog() = rule.onNode(isRoot() and hasAnyDescendant(hasContentDescription("close")))

    @Test
    fun waterLevelFromThreePointsOnTheLiveFrameIsSavedAsMedia() {
        val inspection = openOnTheLiveFrame(3, R.string.best_results)
        for (point in listOf(onPicture(0.3f, 0.5f), onPicture(0.5f, 0.2f), onPicture(0.7f, 0.5f))) {
            dialog().performTouchInput { click(point) }
            host.until { true }
        }
        savedAsMedia(inspection)
    }

    @Test
    fun crackLengthFromTheLaserPointsAndADraggedHandleIsSavedAsMedia() {
        val inspection = openOnTheLiveFrame(7, R.string.obtain_laser_coordinates)
        host.click(R.string.obtain_laser_coordinates)
        // the handles start at 42% and 58% across, the laser points 63 mm apart: the second
        // handle dragged 16% further makes the crack twice that
        dialog().performTouchInput { swipe(onPicture(0.58f, 0.35f), onPicture(0.74f, 0.35f), 400) }
        host.click(R.string.measure_crack)
        val result = hasText(host.app.getString(R.string.crack_measurement) + ": ", substring = true)
        host.until { rule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
        val text = rule.onNode(result).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertEquals(126.0, Regex("([0-9.]+)mm").find(text)!!.groupValues[1].toDouble(), 2.0)
        savedAsMedia(inspection)
    }

    @Test
    fun deformationRateMeasuredOnTheLiveFrameAndSavedAsMedia() {
        val inspection = openOnTheLiveFrame(5, R.string.measure_deformation_rate_remind)
        host.click(R.string.measure_deformation_rate)
        val rate = host.app.getString(R.string.measure_deformation_rate)
        host.until { rule.onAllNodes(hasText("$rate: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        savedAsMedia(inspection)
    }

    @Test
    fun ellipseFittedWithTheSlidersResetAndSavedAsMedia() {
        val inspection = openOnTheLiveFrame(6, R.string.measure_ovality_remind)
        val ovality = host.app.getString(R.string.measure_ovality)
        fun slide(index: Int, to: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        fun result(text: String) = host.until { rule.onAllNodes(hasText("$ovality: $text")).fetchSemanticsNodes().isNotEmpty() }
        // sliders: x axis, y axis, rotation
        slide(0, 7.5f)
        slide(2, 7.5f)
        host.click(R.string.measure_ovality)
        // axes 1.4 and 1.0 of the base radius
        result("28.6%")
        host.click(R.string.rest)
        host.until { shows(R.string.measure_ovality_remind) }
        slide(1, 2.5f)
        host.click(R.string.measure_ovality)
        result("40.0%")
        savedAsMedia(inspection)
    }

    @Test
    fun diameterFromTheHeadsThreeStopsIsSavedAsMedia() {
        val inspection = activeInspection()
        tapInMeasurePopup(4)
        // after the frame at roll 0 the head turns to the wall at roll 120, then 240, a frame at each
        host.until { host.cctv.ptzPitchAngle == 90f && host.cctv.ptzRollAngle == 120f }
        host.until { host.cctv.ptzRollAngle == 240f }
        host.until { shows(R.string.save) }
        // the three 1280 x 720 frames turned upright, side by side with the diameter
        savedAsMedia(inspection, 3 * 720)
    }

    @Test
    fun lossAreaFromTappedPointsIsMeasuredForTheTypedDiameterAndSavedAsMedia() {
        val inspection = openOnTheLiveFrame(8, R.string.measure_loss_area_remind)
        // 256 x 144 px of the 1280 x 720 frame; the ring, a quarter of its height, is the pipe's radius
        for (point in listOf(onPicture(0.4f, 0.4f), onPicture(0.6f, 0.4f), onPicture(0.6f, 0.6f), onPicture(0.4f, 0.6f))) {
            dialog().performTouchInput { click(point) }
            host.until { true }
        }
        val diameter = rule.onNode(hasSetTextAction())
        diameter.performTextReplacement("")
        host.click(R.string.calculated_loss_area)
        assertTrue(shows(R.string.measure_loss_area_remind))
        diameter.performTextReplacement("2,000mm")
        host.click(R.string.calculated_loss_area)
        val area = host.app.getString(R.string.cross_section) + ": 1.14㎡"
        host.until { rule.onAllNodes(hasText(area)).fetchSemanticsNodes().isNotEmpty() }
        savedAsMedia(inspection)
    }
}
