package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.AppConfig
import kotlinx.coroutines.runBlocking

/** Applies [change] to the settings and waits until currConfig shows it. */
fun ConfigManager.setAndWait(change: (AppConfig) -> AppConfig) {
    val deadline = System.currentTimeMillis() + 30_000
    // A write that fails (the host's files under load) or does not show within 5 s is made again.
    do {
        runBlocking { updateConfig { change(it) } }
        val retry = System.currentTimeMillis() + 5_000
        while (currConfig != change(currConfig) && System.currentTimeMillis() < retry) Thread.sleep(10)
    } while (currConfig != change(currConfig) && System.currentTimeMillis() < deadline)
    check(currConfig == change(currConfig)) { "config not applied" }
}

/** Waits until currConfig meets [check] (a write reaches configState a moment after it returns). */
fun ConfigManager.await(check: (AppConfig) -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 30_000
    while (!check(currConfig) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return check(currConfig)
}
