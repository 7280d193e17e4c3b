/*
 * Closed set of storage events: a mount with its path, an unmount, or a USB attach.
 */
package com.garnelio.robot.cctv.data.model

sealed class StorageEvent {
    data class Mounted(val path: String, val isTF: Boolean = true) : StorageEvent()
    data class Unmounted(val isTF: Boolean = true) : StorageEvent()
    data object UsbAttached : StorageEvent()
}
