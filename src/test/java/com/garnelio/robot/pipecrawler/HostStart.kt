package com.garnelio.robot.pipecrawler

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The host's part of a process start that Robolectric leaves out: a device's shared external storage,
 * and the manifest's content providers (androidx.startup's InitializationProvider, which runs
 * BmwellInitializer and so starts Koin).
 */
fun startHost(context: Context) {
    ShadowEnvironment.addExternalDir(File(context.cacheDir.parentFile, "sdcard").path)
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    info.providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}
