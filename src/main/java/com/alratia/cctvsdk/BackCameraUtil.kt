package com.alratia.cctvsdk

/**
 * The rear camera on the crawler: its RTSP address is the one the settings hold.
 */
class BackCameraUtil private constructor() {
    @get:JvmName("backCameraRtspAddr")
    val backCameraRtspAddr: String? get() = cameraConfig().backRtsp.ifEmpty { null }

    fun getBackCameraRtspAddr(): String? = backCameraRtspAddr

    companion object {
        private val util by lazy { BackCameraUtil() }

        @JvmStatic
        fun getInstance(): BackCameraUtil = util
    }
}
