// Stand-in for the device SDK's rear camera look-up: the simulated crawler's rear camera, whose RTSP address the setting crawler.rear.rtsp (a system property) points at a camera on this machine.
package com.alratia.cctvsdk

/**
 * The rear camera on the crawler: its RTSP address, known while the crawler is linked (null when
 * the crawler is not, or carries no rear camera).
 */
class BackCameraUtil private constructor() {
    @get:JvmName("backCameraRtspAddr")
    val backCameraRtspAddr: String?
        get() = System.getProperty("crawler.rear.rtsp")?.takeIf { CctvUtil.getInstance().linked(crawler = true) }

    fun getBackCameraRtspAddr(): String? = backCameraRtspAddr

    companion object {
        private val util by lazy { BackCameraUtil() }

        @JvmStatic
        fun getInstance(): BackCameraUtil = util
    }
}
