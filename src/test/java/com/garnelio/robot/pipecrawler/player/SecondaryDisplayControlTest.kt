/*
 * Checks SecondaryDisplayControl's command replies against a real ConfigManager served through
 * Koin. A camera command fails with BUSY until the display is available, an out-of-range overlay
 * value gets RANGE, and accepted commands return an empty string and change the shared state or
 * the stored config. available is global, so tearDown clears it and stops Koin for the next test.
 */
package com.garnelio.robot.pipecrawler.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecondaryDisplayControlTest {

    @After
    fun tearDown() {
        SecondaryDisplayControl.available = false
        stopKoin()
    }

    @Test
    fun commandsPickTheCameraAndTheOverlay() = runBlocking {
        val config = ConfigManager(ApplicationProvider.getApplicationContext())
        startKoin { modules(module { single { config } }) }

        assertEquals("BUSY", SecondaryDisplayControl.command("CAM", "SAT"))
        SecondaryDisplayControl.available = true
        assertEquals("RANGE", SecondaryDisplayControl.command("OVL", "2"))
        assertEquals("", SecondaryDisplayControl.command("CAM", "SAT"))
        assertTrue(SecondaryDisplayControl.state.value.rear)
        assertEquals("", SecondaryDisplayControl.command("OVL", "0"))
        // OVL 0 must reach the persisted config, which is read here as the flow's current value.
        assertFalse(config.configFlow.first().externalDisplayOverlay)
    }
}
