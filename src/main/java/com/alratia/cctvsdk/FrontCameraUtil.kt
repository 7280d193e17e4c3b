/*
 * Sends every front-camera call to the back-end that matches the camera type in the current
 * settings, through one lazily created singleton. Each call reads the type first. If the type
 * differs from the cached one, the old back-end is released and a new one is built, so a change of
 * settings takes effect on the next call. Building and switching happen under the lock. The
 * delegated control call itself runs after camera() returns, outside the lock.
 */
package com.alratia.cctvsdk

/**
 * The front camera: hands each call to the back-end of the camera type the settings hold
 * (0 Hh, 1 Jy, 2 Hxsx, 3 Hy, 4 Tl), built anew when the type changes.
 */
class FrontCameraUtil private constructor() {
    private var camera: CameraBase? = null
    /**
     * -1 matches no setting. Together with a null camera, this makes the first call after creation
     * or release() build a back-end.
     */
    private var cameraType = -1

    @Synchronized
    private fun camera(): CameraBase {
        val type = getCameraType()
        // The cached back-end is reused only while the type is unchanged. For example, type 1
        // twice keeps the same CamControlJy.
        camera?.takeIf { type == cameraType }?.let { return it }
        // The old back-end is released before its replacement is created.
        camera?.release()
        cameraType = type
        // Any type outside 1..4, including 0 and negative values, falls back to CamControlHh.
        return when (type) {
            1 -> CamControlJy()
            2 -> CamControlHxsx()
            3 -> CamControlHy("")
            4 -> CamControlTl()
            else -> CamControlHh()
        }.also { camera = it }
    }

    fun getCameraType(): Int = cameraConfig().cameraType

    /**
     * Built from the address alone on port 554, with no account and nothing after the slash. It
     * never returns null despite its declared type.
     */
    fun getFrontCameraRtspAddr(): String? = "rtsp://${cameraConfig().cameraIp}:554/"

    fun zoomControl(state: Int): Int = camera().zoomControl(state)
    fun focuseControl(state: Int): Int = camera().focuseControl(state)
    fun focusOnePushTrigger(): Int = camera().focusOnePushTrigger()
    fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) = camera().setOsd(osdInfoList, timeOsd)
    fun setFocuseModel(isAuto: Boolean) = camera().setFocuseModel(isAuto)
    fun setWhiteBalance(mode: Int, blue: Int, red: Int) = camera().setWhiteBalance(mode, blue, red)
    fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) =
        camera().setExposureModel(mode, aperture, shutterSpeed, gain)
    fun getZoomRation(): String = camera().getZoomRation()
    fun getCameraConfig(configInfo: CameraConfigInfo): Int = camera().getCameraConfig(configInfo)
    fun getMaxDigitalZoom(): Int = camera().getMaxDigitalZoom()
    fun getMaxZoom(): Int = camera().getMaxZoom()
    fun setDigitalZoom(enable: Boolean): Int = camera().setDigitalZoom(enable)

    /**
     * Clears the cache, so the next call builds a new back-end even if the type is the same.
     */
    @Synchronized
    fun release() {
        camera?.release()
        camera = null
        cameraType = -1
    }

    companion object {
        /**
         * Java callers reach the same object through instance() or the static getInstance().
         */
        @get:JvmName("instance")
        val instance: FrontCameraUtil by lazy { FrontCameraUtil() }

        @JvmStatic
        fun getInstance(): FrontCameraUtil = instance
    }
}
