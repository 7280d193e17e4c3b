package com.garnelio.robot.cctv.ui.screens.main

import com.garnelio.robot.cctv.utils.allStoragePath
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.loadExternalStoragePath(delayMillis: Long) {
    if (delayMillis > 0) delay(delayMillis)
    val storage = GarnelioApp.instance.allStoragePath()
    // Only the first non-internal storage becomes the current path; it is null when none is
    // mounted.
    val newPaths = storage.firstOrNull { !it.isInternal }?.path
    val uiStorage = storage
        .distinctBy { it.path }
    viewState = viewState.copy(
        tfCardPath = newPaths,
        storageList = uiStorage,
    )
    // With no external storage, the config keeps its previously saved path.
    if (newPaths != null) {
        configManager.updateConfig { it.copy(tfCardPath = newPaths) }
    }
}
