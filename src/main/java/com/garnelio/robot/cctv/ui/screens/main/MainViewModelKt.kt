package com.garnelio.robot.cctv.ui.screens.main

private const val REMOVABLE_STORAGE_STABLE_DELAY_MILLIS = 5_000L
/**
 * Out-of-range values are clamped, so 0 becomes 1 and 150 becomes 100.
 */
fun normalizeCranePosition(percent: Int): Int = percent.coerceIn(1, 100)
fun isStableRemovableStoragePath(path: String, currentExternalPaths: Set<String>): Boolean {
    return path.isNotBlank() && currentExternalPaths.contains(path)
}
