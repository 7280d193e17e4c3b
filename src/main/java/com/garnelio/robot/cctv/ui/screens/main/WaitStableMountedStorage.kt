/*
 * Waits 5 seconds and drops the volume if its path has left the external paths; otherwise it
 * refreshes the storage path and checks a readable root for an APK update.
 */
package com.garnelio.robot.cctv.ui.screens.main

import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.waitStableMountedStorage(path: String) {
    delay(5_000L)
    // 等待 5s 后卷仍在当前外部存储路径中，才把它当成可消费的挂载卷。
    if (!isStableRemovableStoragePath(path, currentExternalPaths())) {
        LogPlus.w("USB 卷 5s 内未稳定，跳过挂载后处理: $path")
        return
    }

    LogPlus.w("USB 卷 5s 稳定后开始处理: $path")
    // 稳定后再把路径登记给 UI/配置。
    getExternalStoragePath()

    val root = File(path)
    if (root.canRead()) {
        checkApkUpdate(path)
    }
}
