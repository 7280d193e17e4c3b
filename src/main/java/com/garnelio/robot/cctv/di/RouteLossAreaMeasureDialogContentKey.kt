package com.garnelio.robot.cctv.di

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entries of this route keep their saved state under the library's default content key.
 */
object RouteLossAreaMeasureDialogContentKey : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
