package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.allStoragePath
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Returns true once a new external volume appears, false if the scope stops being active. Loops on 300ms.
suspend fun CoroutineScope.pollAppeared(beforePaths: Set<String>): Boolean {
    while (isActive) {
        val now = GarnelioApp.instance.allStoragePath().filter { !it.isInternal }.map { it.path }.toSet()
        // Only new paths count; a removed volume leaves the difference empty, so polling
        // continues.
        if ((now - beforePaths).isNotEmpty()) return true
        delay(300)
    }
    return false
}
