package com.alratia.cctvsdk

/**
 * The front camera's controls. Minimal: only the members GamepadManager and MainActViewModel call,
 * delegating to no camera yet (the camera work fills it in).
 */
class FrontCameraUtil private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance = FrontCameraUtil()
        @JvmStatic
        fun getInstance() = instance
    }

    fun zoomControl(state: Int): Int = -1
    fun focuseControl(state: Int): Int = -1
    fun focusOnePushTrigger(): Int = -1
    fun setFocuseModel(isAuto: Boolean) {}
    fun setDigitalZoom(enable: Boolean): Int = -1
    fun getMaxZoom(): Int = 0
    fun release() {}
}
