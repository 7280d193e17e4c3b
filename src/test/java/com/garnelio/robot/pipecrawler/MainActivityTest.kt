/*
 * Launches MainActivity under Robolectric after startHost and checks its start-up paths: the
 * off-device-network warning dialog, the main screen behind it, a boot launch with auto start off,
 * and a configured language. Each test launches through ActivityScenario and idles the main looper
 * so Compose content and dialogs exist before the rule looks for their texts. Config changes go
 * through the Koin ConfigManager with setAndWait before the launch, so the activity starts with
 * them already stored.
 */
package com.garnelio.robot.pipecrawler

import org.junit.Assert.assertEquals

import org.koin.core.context.GlobalContext

import com.garnelio.robot.pipecrawler.receivers.BootReceiver

import com.garnelio.robot.cctv.data.local.setAndWait

import com.garnelio.robot.cctv.data.local.ConfigManager

import android.content.Intent

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun offDeviceNetworkWarningYesGoesOnNoEndsTask() {
        startHost(ApplicationProvider.getApplicationContext())
        // Two fresh launches, the first answering yes and the second no.
        for (answer in listOf(R.string.yes, R.string.no)) ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            // The activity's own strings: an earlier test in this JVM may have left the process in another language.
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            val warning = activity.getString(R.string.device_network_warning_message)
            rule.onNodeWithText(warning).assertExists()
            rule.onNodeWithText(activity.getString(answer)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Only the no answer leaves the activity finishing; after yes the warning must be
            // gone.
            assertEquals(answer == R.string.no, activity.isFinishing)
            if (answer == R.string.yes) rule.onNodeWithText(warning).assertDoesNotExist()
        }
    }

    @Test
    fun mainScreenShowsHeaderAndBottomBar() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            // The warning is answered yes first, as above, before the main screen's texts are
            // checked.
            rule.onNodeWithText(context.getString(R.string.yes)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            rule.onNodeWithText(context.getString(R.string.no_project_placeholder)).assertExists()
            // The label is formatted with the build's version name, so it matches whatever version
            // is built.
            rule.onNodeWithText(context.getString(R.string.app_version_label, BuildConfig.VERSION_NAME)).assertExists()
        }
    }

    @Test
    fun bootLaunchWithAutoStartOffFinishes() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        // Auto start is off and the intent carries the boot extra, so the activity is expected to
        // finish by itself.
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(autoStart = false) }
        val intent = Intent(context, MainActivity::class.java).putExtra(BootReceiver.EXTRA_FROM_BOOT, true)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val deadline = System.currentTimeMillis() + 30_000
            var finishing = false
            while (!finishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                // A destroyed activity can no longer be reached through onActivity, so DESTROYED
                // also counts as finishing.
                if (scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED) finishing = true
                else scenario.onActivity { finishing = it.isFinishing }
            }
            assertTrue(finishing)
        }
    }

    @Test
    fun configuredLanguageIsApplied() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        // Stored before launch, so the check reads the locale the activity applied while starting.
        GlobalContext.get().get<ConfigManager>().setAndWait { it.copy(language = "zh") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { assertEquals("zh", it.resources.configuration.locales[0].language) }
        }
    }
}
