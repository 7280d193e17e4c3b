package com.garnelio.robot.cctv.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** Koin for tests that run without the app's start-up: one ConfigManager and CctvEventManager for the JVM. */
fun testKoin(): Koin {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val koin = GlobalContext.getOrNull() ?: startKoin { androidContext(context) }.koin
    if (koin.getOrNull<ConfigManager>() == null) loadKoinModules(module { single { ConfigManager(context) } })
    if (koin.getOrNull<CctvEventManager>() == null) loadKoinModules(module { single { CctvEventManager() } })
    return koin
}

/** Applies [change] to the settings and waits until currConfig shows it. */
fun ConfigManager.setAndWait(change: (com.garnelio.robot.cctv.data.model.AppConfig) -> com.garnelio.robot.cctv.data.model.AppConfig) {
    val target = change(currConfig)
    kotlinx.coroutines.runBlocking { updateConfig { change(it) } }
    val deadline = System.currentTimeMillis() + 5000
    while (currConfig != change(currConfig) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    check(currConfig == change(currConfig)) { "config not applied: $target" }
}
