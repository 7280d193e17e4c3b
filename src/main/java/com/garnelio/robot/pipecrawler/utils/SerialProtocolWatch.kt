/*
 * Restarts runPort each time the config's serialProtocol switches to or from "RST"; collectLatest
 * cancels the run still in progress.
 */
package com.garnelio.robot.pipecrawler.utils

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun PsaiSerialServer.watchSerialProtocol() {
    configManager.configFlow
        .map { it.serialProtocol == "RST" }
        .distinctUntilChanged()
        .collectLatest { runPort(it) }
}
