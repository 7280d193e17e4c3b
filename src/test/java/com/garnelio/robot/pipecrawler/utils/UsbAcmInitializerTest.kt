/*
 * Runs UsbAcmInitializer.checkIfRkDevice with the build model set, then waits for its work, which
 * runs off the test thread, to write its log. The test expects the failure line in enable_acm.log,
 * the generated enable_acm.sh in filesDir, and bind_main_touchscreen.log.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsbAcmInitializerTest {
    @Test
    fun withoutAndroidSuTheScriptsRunFailAndTheFailureIsLogged() {
        ShadowBuild.setModel("rk3588")
        val context = ApplicationProvider.getApplicationContext<Context>()
        UsbAcmInitializer.checkIfRkDevice(context)
        val log = File(context.filesDir, "enable_acm.log")
        val deadline = System.currentTimeMillis() + 20000
        // Polls every 50 ms for up to 20 s.
        while (!(log.exists() && log.readText().contains("APP ERROR")) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(log.readText(), log.readText().contains("APP ERROR: ACM initialization failed"))
        // The \$ stops Kotlin from treating it as a template, so the script must contain the
        // literal shell text "$port".
        assertTrue(File(context.filesDir, "enable_acm.sh").readText().contains("ACM ready: \$port"))
        assertTrue(File(context.filesDir, "bind_main_touchscreen.log").exists())
    }
}
