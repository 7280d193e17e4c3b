/*
 * Checks that a ConfigManager setting outlives its instance. Two updates through the Koin
 * instance, one per lambda form, must both report true, and a ConfigManager built directly on the
 * same application must then read them from configFlow.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.AppConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {

    /** The DataStore outlives the test in this JVM, so later tests get the defaults back. */
    @After
    fun tearDown() {
        // Writes the defaults through a directly built ConfigManager, so the reset does not depend
        // on Koin still running.
        runBlocking { ConfigManager(RuntimeEnvironment.getApplication()).updateConfig(AppConfig()) }
        closeDataKoin()
    }

    @Test
    fun savedSettingIsReadByANewInstance() = runBlocking {
        val configManager = dataKoin().get<ConfigManager>()
        assertTrue(configManager.updateConfig { copy(language = "de") })
        assertTrue(configManager.updateConfig { it.copy(autoStart = false) })

        val afterRestart = ConfigManager(RuntimeEnvironment.getApplication())
        val config = afterRestart.configFlow.first()
        assertEquals("de", config.language)
        assertEquals(false, config.autoStart)
    }
}
