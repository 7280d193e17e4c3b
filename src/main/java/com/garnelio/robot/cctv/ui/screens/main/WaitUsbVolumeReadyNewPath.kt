/*
 * Finds a new USB volume by comparing polled paths with an earlier snapshot, so a path already in
 * before is never reported.
 */
package com.garnelio.robot.cctv.ui.screens.main

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 每 300ms 轮询一次当前外部存储路径，直到出现 [before] 之外的新路径；
 * 协程不再活跃时返回 null。
 */
internal suspend fun CoroutineScope.waitUsbVolumeReadyNewPath(
    model: MainViewModel,
    before: Set<String>,
): String? {
    while (isActive) {
        // When several paths are new, the set's iteration order decides which one is returned; for
        // example, before={/a} and current={/a,/b} returns /b.
        val newPath = model.currentExternalPaths()
            .minus(before)
            .firstOrNull()
        if (newPath != null) {
            return newPath
        }
        delay(300.milliseconds)
    }
    return null
}
