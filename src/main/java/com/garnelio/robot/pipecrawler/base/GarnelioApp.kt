package com.garnelio.robot.pipecrawler.base

import android.content.Context
import android.os.Environment
import androidx.multidex.MultiDexApplication
import com.blankj.utilcode.util.Utils
import com.garnelio.robot.pipecrawler.utils.CACHE_PATH
import com.garnelio.robot.pipecrawler.utils.EthernetPriority
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.hjq.language.MultiLanguages
import java.util.Locale

/**
 * Application entry point.
 * Initializes third-party libraries, applies the Ethernet priority on RK devices,
 * pre-warms storage paths in background, and exposes [instance] as a global reference.
 */
class GarnelioApp : MultiDexApplication() {
    companion object {
        /**
         * Assigned in onCreate. Startup initializers run earlier, and reading it there throws.
         */
        lateinit var instance: GarnelioApp
            private set

        @JvmName("requireInstance")
        fun getInstance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so everything later in onCreate can use it.
        instance = this
        Utils.init(this)

        MultiLanguages.init(this)

        // Pre-warm storage paths on a background thread. Must not run on Main.
        warmUpStorageDirs()

        // Apply the Ethernet priority on RK devices.
        EthernetPriority.applyIfRkDevice(this)
    }

    /**
     * Touch the storage paths once so later calls are served faster.
     * Runs on a daemon background Thread; failures are ignored.
     */
    private fun warmUpStorageDirs() {
        // Daemon, so it never keeps the process alive. runCatching discards any failure, and the
        // returned values are unused.
        Thread({
            runCatching {
                // Global file cache root.
                CACHE_PATH
                // External pictures dir.
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // All external storage volumes.
                getExternalFilesDirs(null)
                // Internal files dir.
                filesDir
                // External cache dir.
                externalCacheDir
            }
        }, "StorageWarmUp").apply { isDaemon = true }.start()
    }

    /**
     * Same wrapping as BaseActivity, so application-context resources also use the saved locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(MultiLanguages.attach(base))
    }

    /**
     * Apply a new locale: update app-wide resources and MultiLanguages config.
     * Called during [BaseActivity] language-flow collection.
     */
    fun switchLanguage(locale: Locale) {
        // Updates only application-level resources. Each BaseActivity updates its own resources
        // after calling this.
        LogPlus.e("当前语言===" + locale.language)
        MultiLanguages.setAppLanguage(this, locale)
        MultiLanguages.updateAppLanguage(this)
        MultiLanguages.updateAppLanguage(this, resources)
    }
}
