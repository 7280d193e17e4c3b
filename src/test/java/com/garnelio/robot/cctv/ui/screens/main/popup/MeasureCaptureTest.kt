package com.garnelio.robot.cctv.ui.screens.main.popup

import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.ui.screens.main.MainScreenHost
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.pipecrawler.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The measure popup's dialogs take the live frame they asked for; legacy graphics, where the stand-in player draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MeasureCaptureTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)

    @After
    fun tearDown() {
        host.scenario.close()
        FrontCameraUtil.getInstance().release()
        camera.close()
    }

    private fun model(): MainViewModel {
        var model: MainViewModel? = null
        host.scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    private fun shows(text: Int) = rule.onAllNodesWithText(host.app.getString(text)).fetchSemanticsNodes().isNotEmpty()

    /** The main screen's measure button, then the popup's button at [index]. */
    private fun openFromMeasurePopup(index: Int, title: Int) {
        rule.onAllNodesWithText(host.app.getString(R.string.help_measure)).onFirst().performClick()
        host.until { rule.onAllNodes(isPopup()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Button Icon") and hasAnyAncestor(isPopup()))[index].performClick()
        host.until { shows(title) }
    }

    /** The measure popup's dialog at [index] (its title [title]) gets the frame of its own request and takes it. */
    private fun dialogTakesItsFrame(index: Int, title: Int) {
        host.open().takeControl()
        host.until { model().viewState.playing }
        val main = model()
        // the frame handed to the main model under the token the dialog asked with
        var delivered = 0
        val observer = Snapshot.registerApplyObserver { _, _ ->
            main.viewState.let { if (it.waterBmp != null && it.waterBmpToken > 0) delivered = it.waterBmpToken }
        }
        openFromMeasurePopup(index, title)

        // the dialog takes the frame of its own request and clears it from the main model
        host.until { delivered > 0 && delivered == main.viewState.takePhotoToken && main.viewState.waterBmp == null }
        observer.dispose()
        assertEquals(1, main.viewState.takePhotoType)
    }

    @Test
    fun waterLevelDialogTakesTheLiveFrameItAskedFor() = dialogTakesItsFrame(3, R.string.best_results)

    @Test
    fun crackDialogTakesTheLiveFrameItAskedFor() = dialogTakesItsFrame(7, R.string.obtain_laser_coordinates)

    /**
     * The dialog window is never laid out on this host, so its buttons are pressed through their
     * click actions rather than by touch.
     */
    @Test
    fun deformationRateMeasuredOnTheLiveFrameAndSavedAsMedia() {
        host.open().takeControl()
        host.until { model().viewState.playing }
        val dao = GlobalContext.get().get<GarnelioDao>()
        val inspection = runBlocking { dao.insertInspection(InspectionEntity(location = "MH-3", isActive = true)) }
        openFromMeasurePopup(5, R.string.measure_deformation_rate_remind)
        host.until { model().viewState.takePhotoToken > 0 && model().viewState.waterBmp == null }

        val rate = host.app.getString(R.string.measure_deformation_rate)
        rule.onNode(hasText(rate) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        host.until { rule.onAllNodes(hasText("$rate: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(host.app.getString(R.string.save)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

        host.until { runBlocking { dao.getInspectionWithMediaById(inspection)!!.mediaList }.isNotEmpty() }
        val saved = File(runBlocking { dao.getInspectionWithMediaById(inspection)!!.mediaList }.single().path)
        assertTrue(BitmapFactory.decodeFile(saved.path).width > 0)
        host.until { !shows(R.string.measure_deformation_rate_remind) && rule.onAllNodes(hasText("$rate: ", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
