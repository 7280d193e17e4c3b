/*
 * Bootstraps Koin once through AndroidX Startup, registering the generated view-model module and
 * the app module, then resolves ConfigManager eagerly so it is created at startup rather than on
 * first use.
 */
package com.garnelio.robot.pipecrawler.base

import android.content.Context
import androidx.startup.Initializer
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.di.ViewModelModule
import com.garnelio.robot.cctv.di.garnelioModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent
import org.koin.ksp.generated.module

/**
 * AndroidX Startup initializer that bootstraps Koin DI.
 */
class BmwellInitializer : Initializer<Unit> {

    /**
     * A second call in the same process would fail, because startKoin refuses to replace an
     * already started global context.
     */
    override fun create(context: Context) {
        // Start Koin with all sub-modules
        startKoin {
            androidContext(context)
            modules(
                ViewModelModule().module,
                garnelioModule
            )
        }
        // Create the ConfigManager right after Koin starts
        val configManager = KoinJavaComponent.get<ConfigManager>(ConfigManager::class.java)
    }

    /**
     * The empty list means this initializer waits on no other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList<Class<out Initializer<*>>>()
    }
}
