/*
 * Runs the app host under Robolectric and checks that storage volume changes reach MainViewModel's
 * storage list and the main screen's storage bars. Each test fakes a removable, mounted volume in
 * the shadow StorageManager, backed by a fresh temp directory. It then either delivers a media
 * broadcast by hand or sends a USB attach broadcast, and polls the main looper until the expected
 * state shows. The shadow volume list is always changed before the broadcast or the wait, so
 * whatever the app reads afterwards already reflects the change.
 */
package com.garnelio.robot.cctv.ui.screens.main

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager as AndroidStorageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.startHost
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.StorageVolumeBuilder

/** Storage broadcasts go through the manifest's UsbOtgReceiver and Koin's StorageManager to MainViewModel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
class StorageEventsTest {
    /**
     * A compose rule with no activity of its own: the UI test launches MainActivity through
     * ActivityScenario, and the rule finds that composition.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The mount point of the fake drive, made fresh in each setUp; storage list entries are
     * compared against its path.
     */
    private lateinit var usb: File

    @Before
    fun setUp() {
        // Must run first, because the tests resolve MainViewModel from GlobalContext and launch
        // MainActivity, and both need the host's Koin.
        startHost(context)
        usb = Files.createTempDirectory("usb").toFile()
    }

    /**
     * Volumes added to this shadow are what the system StorageManager reports to the app until the
     * list is reset.
     */
    private fun volumes() = shadowOf(context.getSystemService(AndroidStorageManager::class.java))

    /**
     * Adds one volume, "usb1", that is removable, not primary, in the "mounted" state and rooted
     * at the temp directory.
     */
    private fun plugInVolume() = volumes().addStorageVolume(
        StorageVolumeBuilder("usb1", usb, "USB drive", Process.myUserHandle(), "mounted")
            .setIsPrimary(false).setIsRemovable(true).build()
    )

    // Robolectric registers the manifest's receivers with their intent filters merged and the
    // <data android:scheme="file"/> dropped, so a media broadcast with its file: URI matches none;
    // it goes to the receivers registered for its action instead.
    private fun mediaBroadcast(intent: Intent) =
        shadowOf(context as Application).getReceiversForIntent(intent).forEach { it.onReceive(context, intent) }

    /**
     * Checks the condition after each idle of the main looper, so posted work has run first; 750
     * rounds with 20 ms sleeps give about 15 s before it fails with the name of what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun mountedAndUnmountedVolumesComeAndGoFromTheStorageList() {
        val model = GlobalContext.get().get<MainViewModel>()
        val paths = { model.viewState.storageList.map { it.path } }
        // The start-up scan must fill the list before the drive's absence is checked; otherwise an
        // empty list would pass the check trivially.
        waitFor("the start-up storage scan") { paths().isNotEmpty() }
        assertFalse(usb.path in paths())

        plugInVolume()
        mediaBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)))
        waitFor("the mounted volume listed") { usb.path in paths() }

        // Clears every shadow volume, the drive included, before the unmount broadcast is
        // delivered.
        volumes().resetStorageVolumeList()
        mediaBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)))
        // The non-empty check keeps an emptied list from counting as the drive being dropped; the
        // other volumes must stay listed.
        waitFor("the unmounted volume dropped") { usb.path !in paths() && paths().isNotEmpty() }
    }

    @Test
    fun driveAttachedGetsAStorageBarOnTheMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            // Answers the start-up prompt with yes so that the main screen is shown.
            rule.onNodeWithText(context.getString(R.string.yes)).performClick()
            // Only a volume described or mounted as USB/OTG gets the label "U".
            val usbBars = { rule.onAllNodesWithText("U", useUnmergedTree = true).fetchSemanticsNodes().size }
            // Before any drive is attached, no bar carries the "U" label.
            assertEquals(0, usbBars())

            // Sent through the normal broadcast path rather than mediaBroadcast, since this intent
            // carries no file: URI.
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            shadowOf(Looper.getMainLooper()).idle()
            // The volume mounts a moment after the device is attached, with no mount broadcast.
            Thread.sleep(1000)
            // The volume is added only after the attach broadcast and the pause, so the bar can
            // only come from the app looking at the volumes again after the attach.
            plugInVolume()
            // Exactly one bar is expected for the single drive.
            waitFor("a bar for the USB drive") { usbBars() == 1 }
        }
    }
}
