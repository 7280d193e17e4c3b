package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.os.Looper
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaSheetViewModelTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun sheetListsTheCapturePathAndSelectsInvertsOpensAndDeletes() {
        val day = File(INNERPATH, "Dsender/Project/December 16, 2026").apply { mkdirs() }
        val photo = File(day, "pic_20261216101010.jpg").apply { writeBytes(ByteArray(16)) }
        val video = File(day, "vid_20261216101011.mp4").apply { writeBytes(ByteArray(16)) }
        File(day, "notes.txt").writeText("not media")

        val model = MediaSheetViewModel()
        model.scanMedia()
        waitFor("the capture folder listed") { model.fileStateList.size == 2 }
        assertEquals(listOf(day.absolutePath), model.mediaListState.map { it.first })

        model.switchAction(0)
        model.applyAction()
        assertTrue(model.fileStateList.all { it.checked })
        model.switchAction(1)
        model.applyAction()
        assertTrue(model.fileStateList.none { it.checked })

        model.displayImageClick(model.fileStateList.first { it.path == photo.path })
        assertEquals(1, model.mediaState.displayType)
        model.displayImageClick(model.fileStateList.first { it.path == video.path })
        assertEquals(2, model.mediaState.displayType)
        assertEquals(video.path, model.mediaState.videoPath)
        model.displayBack()

        model.toggleCheck(model.fileStateList.first { it.path == video.path })
        model.switchAction(2)
        model.applyAction()
        assertTrue(model.mediaState.showTip)
        model.deleteFile()
        assertFalse(video.exists())
        assertTrue(photo.exists())
        assertEquals(listOf(photo.path), model.fileStateList.map { it.path })
        assertFalse(model.mediaState.showTip)
    }
}
