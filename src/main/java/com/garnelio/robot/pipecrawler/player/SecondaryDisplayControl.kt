/*
 * Validates secondary-display commands in a fixed order: a missing argument gives SYNTAX, an
 * unknown target gives UNSUPPORTED, a bad value gives RANGE, and only after that does an
 * unavailable display give BUSY. CAM changes the in-memory state flow, while OVL writes the
 * overlay flag through the injected config manager. An empty string means success.
 */
package com.garnelio.robot.pipecrawler.player

import com.garnelio.robot.cctv.data.local.ConfigManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Control of an optional secondary display: camera selection (CAM) and
 * overlay toggle (OVL). Commands are rejected with "BUSY" until the display
 * has been marked available.
 */
object SecondaryDisplayControl : KoinComponent {
    @Volatile var available = false

    private val configManager: ConfigManager by inject()

    data class State(val rear: Boolean = false)
    data class Output(val key: String)

    val outputs = MutableStateFlow<List<Output>>(emptyList())
    val state = MutableStateFlow(State())

    suspend fun command(target: String?, value: String?): String {
        if (target == null || value == null) return "SYNTAX"
        if (target == "CAM") {
            if (value !in setOf("MAIN", "SAT")) return "RANGE"
        } else if (target == "OVL") {
            if (value !in setOf("0", "1")) return "RANGE"
        } else return "UNSUPPORTED"
        if (!available) return "BUSY"
        if (target != "OVL") {
            // SAT sets rear to true and MAIN sets it to false.
            state.update { it.copy(rear = value == "SAT") }
            return ""
        }
        // A false result from updateConfig is reported as BUSY, the same as an unavailable
        // display.
        return if (configManager.updateConfig { it.copy(externalDisplayOverlay = value == "1") }) "" else "BUSY"
    }
}
