/*
 * Forwards every camera operation to one CamHyOsdUtil, whose heartbeat thread starts when the
 * object is built and is stopped in release. Zoom and focus states become speeds passed to the
 * util: 1 gives 60, 2 gives -60 and anything else 0. Most calls return 0 or nothing;
 * setDigitalZoom and getCameraConfig pass the util's result back.
 */
package com.alratia.cctvsdk

class CamControlHy(private val mVersion: String) : CameraBase() {
    private val TAG = "CamControlHy"
    private val hyOsdUtil: CamHyOsdUtil
    private var mLastZoomUrl: String = ""

    /**
     * The heartbeat runs from construction on, and in this class only release stops it.
     */
    init {
        hyOsdUtil = CamHyOsdUtil()
        hyOsdUtil.startHeartThread()
    }


    /**
     * These URLs are built once, at construction, from the value ip has then.
     */
    private val zoomUrlFar = "http://$ip/cgi-bin/ptz.cgi?action=PTZControl&channel=1&code=ZoomTele&arg1=1"
    private val zoomUrlNear = "http://$ip/cgi-bin/ptz.cgi?action=PTZControl&channel=1&code=ZoomWide&arg1=1"
    private val zoomUrlFarStop = "http://$ip/cgi-bin/ptz.cgi?action=PTZControl&channel=1&code=ZoomTele&arg1=0"
    private val zoomUrlNearStop = "http://$ip/cgi-bin/ptz.cgi?action=PTZControl&channel=1&code=ZoomWide&arg1=0"
    private val errorVersion = "V1.2.5"

    /**
     * Returns 0 regardless of what the util does with the speed.
     */
    override fun zoomControl(state: Int):Int {
        val speed: Int = when (state) {
            1 -> {
                60
            }
            2 -> {
                -60
            }
            else -> {
                0
            }
        }
        hyOsdUtil.zoom(speed)
        return 0
    }

    override fun focuseControl(state: Int):Int {
        val speed: Int = when (state) {
            1 -> {
                60
            }
            2 -> {
                -60
            }
            else -> {
                0
            }
        }
        hyOsdUtil.focus(speed)
        return 0
    }

    override fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
        hyOsdUtil.setOsd(osdInfoList, timeOsd)
    }

    override fun setFocuseModel(isAuto: Boolean) {
        hyOsdUtil.focusMode(isAuto)
    }

    override fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
        hyOsdUtil.setWhiteBalance(mode, blue, red)
    }

    override fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
        hyOsdUtil.setExposureModel(mode, aperture, shutterSpeed, gain)
    }

    override fun getZoomRation(): String {
        return hyOsdUtil.getZoomNum();
    }

    /**
     * Unlike the other setters, this one returns the util's result.
     */
    override fun setDigitalZoom(enable: Boolean): Int {
        return hyOsdUtil.setDigitalZoom(enable)
    }


    /**
     * The util fills configInfo, and its status is returned unchanged.
     */
    override fun getCameraConfig(configInfo: CameraConfigInfo):Int {
        return hyOsdUtil.getConfigValue(configInfo);
    }

    override fun release(){
        hyOsdUtil.stopHeartThread()
    }

    /**
     * Returns 0 whatever the util's one-push call does.
     */
    override fun focusOnePushTrigger():Int {
        hyOsdUtil.focusOnePushTrigger()
        return 0
    }

    /**
     * Fixed limits: 12 for digital zoom here and 10 from getMaxZoom.
     */
    override fun getMaxDigitalZoom(): Int {
        return 12
    }

    override fun getMaxZoom(): Int {
        return 10
    }

}
