package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.AppConfig
import kotlinx.coroutines.runBlocking

/** Applies [change] to the settings and waits until currConfig shows it. */
fun ConfigManager.setAndWait(change: (AppConfig) -> AppConfig) {
    runBlocking { updateConfig { change(it) } }
    val deadline = System.currentTimeMillis() + 30_000
    while (currConfig != change(currConfig) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    check(currConfig == change(currConfig)) { "config not applied" }
}

/** Waits until currConfig meets [check] (a write reaches configState a moment after it returns). */
fun ConfigManager.await(check: (AppConfig) -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 30_000
    while (!check(currConfig) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return check(currConfig)
}
