/*
 * Exercises WaterMarkViewModel directly, with dependencies from dataKoin. It loads the seeded
 * marks, changes the first custom mark's flag, text, size, colours and position, disables the date
 * mark, saves, and reads the rows back through GarnelioDao. A MainViewModel built from the same
 * Koin instance must then show the custom text and leave the date mark out of watermarksUi, which
 * is collected on a background scope that tearDown cancels. Finally, an unsaved text edit followed
 * by leaving edit mode must revert to the saved text.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.app.Application
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import com.garnelio.robot.cctv.data.local.AppDatabase
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.cctv.data.model.MarkerKey
import com.garnelio.robot.cctv.di.dataModule
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaterMarkViewModelTest {

    /**
     * Every dependency below, including the DAO, comes from this one Koin instance.
     */
    private val koin = dataKoin()
    /**
     * Runs the collector on watermarksUi; tearDown cancels it so it does not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
    }

    /**
     * Polls the condition up to 1000 rounds, running the main looper before each check and
     * sleeping 10 ms between rounds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Looks the mark up by key on every call, so each edit below starts from the list as the
     * previous edit left it; throws if the key is missing.
     */
    private fun WaterMarkViewModel.mark(key: String) = waterMarks.first { it.key == key }

    @Test
    fun editsAreSavedAndTheLiveVideoFollowsWhileCancelDropsTheDraft() {
        val dao = koin.get<GarnelioDao>()
        val model = WaterMarkViewModel(koin.get(), koin.get(), koin.get(), koin.get())
        model.queryWaterMarks()
        // The seeded marks arrive asynchronously after queryWaterMarks, so the test waits for the
        // custom mark before editing it.
        waitFor("the seeded marks") { model.waterMarks.any { it.key == MarkerKey.CUSTOM1 } }

        model.setCustomMarkEnabled(model.mark(MarkerKey.CUSTOM1), true)
        model.setCustomMarkText(model.mark(MarkerKey.CUSTOM1), TextFieldValue("Pipe 7"))
        // The size is passed as the Int 30 and read back from the stored row as the float 30f.
        model.setCustomMarkTextSizeSp(model.mark(MarkerKey.CUSTOM1), 30)
        model.setCustomMarkTextColor(model.mark(MarkerKey.CUSTOM1), Color.RED)
        model.setCustomMarkBackground(model.mark(MarkerKey.CUSTOM1), Color.BLUE)
        model.updateMark(model.mark(MarkerKey.CUSTOM1).copy(point = PointF(0.25f, 0.5f)))
        model.updateMark(model.mark(MarkerKey.DATE).copy(enabled = false))
        // The DAO is polled below rather than read once, because the save completes
        // asynchronously.
        model.saveAllMarks()

        waitFor("the marks saved") {
            runBlocking { dao.getAllWaterMarks().first() }.any { it.key == MarkerKey.CUSTOM1 && it.text == "Pipe 7" }
        }
        val saved = runBlocking { dao.getAllWaterMarks().first() }
        val custom = saved.first { it.key == MarkerKey.CUSTOM1 }
        assertEquals(listOf(true, 30f, Color.RED, Color.BLUE, PointF(0.25f, 0.5f)),
            listOf(custom.enabled, custom.textSize, custom.textColor, custom.background, custom.point))
        assertFalse(saved.first { it.key == MarkerKey.DATE }.enabled)

        val live = MainViewModel(koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get())
        // The empty collect keeps a subscriber on watermarksUi so that its value can be polled.
        scope.launch { live.watermarksUi.collect {} }
        waitFor("the live overlay") { live.watermarksUi.value.any { it.tag == MarkerKey.CUSTOM1 && it.text == "Pipe 7" } }
        // A disabled mark is left out of the overlay list entirely.
        assertFalse(live.watermarksUi.value.any { it.tag == MarkerKey.DATE })

        // Cancel leaves edit mode, which reloads the saved marks over the unsaved draft.
        model.setCustomMarkText(model.mark(MarkerKey.CUSTOM1), TextFieldValue("draft"))
        model.onEditedModel(false)
        // The reload from the DAO is asynchronous, so the test waits until the saved text replaces
        // the draft.
        waitFor("the draft dropped") { model.mark(MarkerKey.CUSTOM1).text == "Pipe 7" }
    }
}
