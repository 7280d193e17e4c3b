/*
 * Drives the camera through the shared Ptz3zConnHelper instance: zoom, focus and one-push focus
 * each become a single helper call. OSD, white balance, exposure and release do nothing, and the
 * remaining getters return fixed values.
 */
package com.alratia.cctvsdk

class CamControlHxsx : CameraBase() {
    private val TAG = "CamControlHxsx"

    /**
     * State 1 zooms out, 2 zooms in, and anything else stops; returns 0 in each case.
     */
    override fun zoomControl(state: Int):Int {
        when (state) {
            1 -> {
                Ptz3zConnHelper.getInstance().zoomOut()
            }
            2 -> {
                Ptz3zConnHelper.getInstance().zoomIn()
            }
            else -> {
                Ptz3zConnHelper.getInstance().zoomStop()
            }
        }
        return 0
    }

    /**
     * Any state other than 1 or 2 sends zoomStop, the same stop that zoomControl uses.
     */
    override fun focuseControl(state: Int):Int {
        when (state) {
            1 -> {
                Ptz3zConnHelper.getInstance().focuseAdd()
            }
            2 -> {
                Ptz3zConnHelper.getInstance().focuseSub()
            }
            else -> {
                Ptz3zConnHelper.getInstance().zoomStop()
            }
        }
        return 0
    }


    override fun focusOnePushTrigger():Int {
        Ptz3zConnHelper.getInstance().setAutoFocuse()
        return 0
    }

    override fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
    }

    /**
     * Ignores isAuto and only calls getVersion.
     */
    override fun setFocuseModel(isAuto: Boolean) {
        Ptz3zConnHelper.getInstance().getVersion()
    }

    override fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
    }

    override fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
    }

    override fun getZoomRation(): String {
        return ""
    }

    /**
     * Returns -1 and leaves configInfo untouched.
     */
    override fun getCameraConfig(configInfo: CameraConfigInfo): Int {
        return -1;
    }

    override fun getMaxDigitalZoom(): Int {
        return 4
    }

    override fun getMaxZoom(): Int {
        return 0
    }

    override fun release(){
    }
}
