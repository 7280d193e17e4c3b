/*
 * Checks the media sheet's folder scan through MediaSheetViewModel. A video and a text file are
 * written into a dated folder under INNERPATH, the model scans, and only the video's path must
 * appear in fileStateList. Clicking that entry must then set display type 2 and put the video's
 * path in mediaState.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.os.Looper
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaSheetViewModelTest {

    /**
     * Polls the condition up to 500 rounds, running the main looper's queued tasks before each
     * check and sleeping 10 ms between rounds, then fails with the given description.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    // The sheet's job test (MediaJobsTest) opens a photo; a video opens by its path, and files
    // other than photos and videos are not listed.
    @Test
    fun aVideoOpensByPathAndOtherFilesAreNotListed() {
        // mkdirs creates every missing parent and leaves an existing folder as it is, so a rerun
        // reuses the same folder.
        val day = File(INNERPATH, "Dsender/Project/December 16, 2026").apply { mkdirs() }
        val video = File(day, "vid_20261216101011.mp4").apply { writeBytes(ByteArray(16)) }
        File(day, "notes.txt").writeText("not media")

        val model = MediaSheetViewModel()
        model.scanMedia()
        // The list is filled after scanMedia is called, so the assertion waits for its first
        // entry.
        waitFor("the capture folder listed") { model.fileStateList.isNotEmpty() }
        assertEquals(listOf(video.path), model.fileStateList.map { it.path })

        model.displayImageClick(model.fileStateList.single())
        assertEquals(2, model.mediaState.displayType)
        assertEquals(video.path, model.mediaState.videoPath)
    }
}
