/*
 * Holds one storage volume's details and computes how much of it is used from the filesystem's
 * total and available byte counts.
 */
package com.garnelio.robot.cctv.ui.screens.main

import com.blankj.utilcode.util.FileUtils
import com.garnelio.robot.pipecrawler.utils.INNERPATH

data class StorageInfo(
    val path: String = "",
    val label: String = "",
    val isInternal: Boolean = false,
    val name: String = "",
    val isRemovable: Boolean = true
) {
    // Used fraction of the storage, 0 when the size can't be read
    val progress: Float
        get() {
            // Internal storage is measured at INNERPATH instead of its own path.
            val innerpath = if (isInternal) INNERPATH else path
            return runCatching {
                val fsAvailableSize = FileUtils.getFsAvailableSize(innerpath)
                var fsTotalSize = FileUtils.getFsTotalSize(innerpath)
                // A zero total gives 0 rather than dividing by zero; 100 total with 25 available
                // gives 0.75.
                if (fsTotalSize > 0L) {
                    val res =
                        (fsTotalSize - fsAvailableSize).toFloat() / fsTotalSize.toFloat()
                    return@runCatching res.coerceIn(0f, 1f)
                } else {
                    return@runCatching 0f
                }
            }.getOrElse {
                return@getOrElse 0f
            }
        }
}
