/*
 * Checks how UsbExportViewModel reports a copy onto a USB volume that fails partway. Before each
 * test, a temporary directory is registered as a mounted, removable volume through Robolectric's
 * StorageManager shadow, and two capture files are written. openOnUsb loads the volumes and waits
 * until the model has opened that directory. The test copies both files plus a missing path. It
 * expects a false callback, copying cleared, the no-writable-disk toast, and the first file
 * already on the volume.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager as AndroidStorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.pipecrawler.R
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class UsbExportViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Root directory of the registered volume; the model's currentFolder is compared with its
     * absolute path.
     */
    private lateinit var usb: File
    /**
     * Absolute paths of the two capture files, each holding its own file name as text.
     */
    private lateinit var sources: List<String>

    @Before
    fun mountUsbVolume() {
        usb = Files.createTempDirectory("usb").toFile()
        // The directory given here is the folder the model is expected to open once it has loaded
        // the volumes.
        val volume = StorageVolumeBuilder("usb1", usb, "USB drive", Process.myUserHandle(), "mounted")
            .setIsPrimary(false).setIsRemovable(true).build()
        shadowOf(context.getSystemService(AndroidStorageManager::class.java)).addStorageVolume(volume)
        val captures = Files.createTempDirectory("captures").toFile()
        sources = listOf("a_001.jpg", "b_002.mp4").map { name ->
            File(captures, name).apply { writeText(name) }.absolutePath
        }
    }

    /**
     * Polls the condition up to 500 rounds, running the main looper before each check and sleeping
     * 10 ms between rounds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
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

    private fun openOnUsb(): UsbExportViewModel {
        // The volume list is loaded asynchronously, so the returned model is only used once
        // currentFolder has reached the volume root.
        val model = UsbExportViewModel(StorageManager())
        model.loadVolumes(context, "Dsender")
        waitFor("the USB volume opened") { model.state.value.currentFolder == usb.absolutePath }
        return model
    }

    // The export itself is proven from the media sheet by MediaJobsTest.
    @Test
    fun aCopyThatFailsReportsTheFailure() {
        val model = openOnUsb()
        var finished: Boolean? = null
        // The third path does not exist, so the copy fails after a_001.jpg has already been
        // written, as the last assertion shows.
        model.startCopy(sources + "/no/such/capture.jpg") { finished = it }
        waitFor("the copy ended") { finished != null }

        assertEquals(false, finished)
        assertFalse(model.state.value.copying)
        assertEquals(context.getString(R.string.export_no_writable_disk), latestToastText())
        assertTrue(File(usb, "a_001.jpg").exists())
    }
}
