/*
 * Controls a camera through the shared TamronHttpViscaClient, turning the SDK's integer state
 * codes and percentage settings into its zoom, focus, white balance and exposure commands. Before
 * they are sent, percent and index values are converted into camera codes by
 * TamronCameraConfigConverter. Reads go the other way and fill a CameraConfigInfo from the raw
 * camera state. The client is initialised when each instance is constructed and shut down by
 * release, so commands belong between the two calls.
 */
package com.alratia.cctvsdk

import android.util.Log
import java.util.Locale

class CamControlTl : CameraBase() {
    private val TAG = "CamControlTl"
    private var focusThread: Thread? = null
    private val shutterArr =
        arrayOf<Int?>(
            25,
            50,
            75,
            100,
            125,
            150,
            175,
            200,
            225,
            250,
            300,
            400,
            500,
            750,
            1000,
            2000,
            4000,
            10000,
            20000,
            60000
        )

    /**
     * This runs on every construction, so creating a second instance initialises the same shared
     * client again.
     */
    init {
        TamronHttpViscaClient.init()
    }

    /**
     * Only 1 and 2 move the lens; 0 and any unknown value send zoomStop, and 0 is returned in
     * every case.
     */
    override fun zoomControl(state: Int): Int {
        // | 0      | 停止              |
        // | 1      | 变倍放大          |
        // | 2      | 变倍缩小          |
        when (state) {
            1 -> TamronHttpViscaClient.zoomTele(4);
            2 -> TamronHttpViscaClient.zoomWide(4);
            else -> TamronHttpViscaClient.zoomStop();
        }
        return 0
    }

    /**
     * Uses the same mapping as zoomControl: 1 focuses far, 2 focuses near, and every other value
     * stops focus.
     */
    override fun focuseControl(state: Int): Int {
        // | 0      | 停止聚焦          |
        // | 1      | 聚焦更远          |
        // | 2      | 聚焦更近          |
        when (state) {
            1 -> TamronHttpViscaClient.focusFar(1);
            2 -> TamronHttpViscaClient.focusNear(1);
            else -> TamronHttpViscaClient.focusStop();
        }
        return 0
    }

    override fun focusOnePushTrigger(): Int {
        TamronHttpViscaClient.focusOnePushTrigger();
        return 0
    }

    /**
     * After either mode switch, the near limit is always reset to 100 percent (code 0xB000), so
     * any limit set earlier through setFocusNearLimit is overwritten.
     */
    override fun setFocuseModel(isAuto: Boolean) {
        val result = if (isAuto) {
            TamronHttpViscaClient.focusAuto()
        } else {
            TamronHttpViscaClient.focusManual()
        }
        setFocusNearLimit(100)
        Log.d(TAG, "setFocuseModel isAuto=$isAuto, success=${result.success}, resultHex=${result.resultHex}")
    }

    override fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
        // | 0      | 白平衡自动        | 0:自动, 1:手动                |
        // | 1      | 蓝色比率          |                                   |
        // | 2      | 红色比率          |                                   |
        if (mode == 0) {
            // auto
            TamronHttpViscaClient.whiteBalanceAuto();
        }else {
            // Any mode other than 0 is treated as manual. The mode is switched first, then the
            // blue and red gains, given as percentages, are converted and sent.
            TamronHttpViscaClient.whiteBalanceManual()
            TamronHttpViscaClient.blueGainDirect(TamronCameraConfigConverter.whiteBalanceGainPercentToTamronCode(blue))
            TamronHttpViscaClient.redGainDirect(TamronCameraConfigConverter.whiteBalanceGainPercentToTamronCode(red))
        }
    }

    override fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
        // 视觉全自动模式下，上面的手动参数不生效
        // | 0      | 曝光模式          | 0:自动, 1:手动                |
        // | 1      | 光圈大小        |
        // | 2      | 快门变换次数    |
        // | 3      | 增益大小        |

        if (mode == 0) {
            // auto
            TamronHttpViscaClient.aeFullAuto();
        } else {
            // Any mode other than 0 is treated as manual. The calling thread is blocked for 80 ms
            // between the mode switch and the direct values, which are then sent in the order
            // shutter, gain, iris.
            TamronHttpViscaClient.aeManual()
            Thread.sleep(80)

            TamronHttpViscaClient.shutterDirect(TamronCameraConfigConverter.shutterIndexToTamronCode(shutterSpeed))
            TamronHttpViscaClient.gainDirect(TamronCameraConfigConverter.exposureGainPercentToTamronCode(gain))
            TamronHttpViscaClient.irisDirect(TamronCameraConfigConverter.irisPercentToTamronCode(aperture))
        }
    }

    override fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
    }

    override fun getZoomRation(): String {
        val info = TamronHttpViscaClient.getCurrentZoomRatioInfo()
        if (info != null) {
            Log.d(
                "Zoom",
                "position=${info.positionHex}, optical=${"%.1f".format(info.opticalRatio)}x, " +
                        "digital=${"%.1f".format(info.digitalRatio)}x, total=${"%.1f".format(info.totalRatio)}x"
            )
        }
        // Locale.US keeps a dot as the decimal separator, so a total of 2.54 becomes "2.5"; a null
        // info yields an empty string. The log line above uses the default locale instead.
        return info?.totalRatio?.let { "%.1f".format(Locale.US, it) } ?: ""
    }

    override fun getCameraConfig(configInfo: CameraConfigInfo): Int {
        val raw = TamronHttpViscaClient.getCurrentCameraConfigRawState()
        if (raw == null) {
            Log.w(TAG, "getCameraConfig failed: rawConfig is null")
            return -1
        }

        // The zoom ratio does not come from the raw state. It is overwritten by a second query
        // through getZoomRation and is empty if that query returns nothing.
        TamronCameraConfigConverter.fillCameraConfigInfo(raw, configInfo)
        configInfo.zoomRation = getZoomRation()
        Log.d(TAG, "getCameraConfig success: raw=$raw, configInfo=$configInfo")
        return 0
    }

    override fun release() {
        TamronHttpViscaClient.release()
    }

    fun setFocusNearLimit(percent: Int): Int {
        val code = focusNearLimitPercentToCode(percent)
        val result: TamronHttpViscaClient.ViscaHttpResult = TamronHttpViscaClient.focusNearLimit(code)
        Log.d(TAG, "setFocusNearLimit percent=$percent, code=0x%04X, success=${result.success}, resultHex=${result.resultHex}".format(code))

        // Counts as success only when the request went through and the camera reported no VISCA
        // error.
        return if (result.success && !result.hasViscaError) 0 else -1
    }

   /**
    * Clamps the input to 0..100 and maps it linearly onto 0x1000..0xB000. For example, 50 gives
    * 0x1000 + 0xA000 * 50 / 100 = 0x6000, and 150 is clamped to 100, giving 0xB000.
    */
   private fun focusNearLimitPercentToCode(percent: Int): Int {
        val p = percent.coerceIn(0, 100)
        val min = 0x1000
        val max = 0xB000
        return min + ((max - min) * p / 100f).toInt()
    }

    override fun getMaxDigitalZoom(): Int {
        return 12
    }

    /**
     * Returns 0 or -1 by the same rule as setFocusNearLimit.
     */
    override fun setDigitalZoom(enable: Boolean): Int {
        val result: TamronHttpViscaClient.ViscaHttpResult =TamronHttpViscaClient.setDigitalZoom(enable)
        Log.d(TAG, "setDigitalZoom enable=$enable, success=${result.success}, resultHex=${result.resultHex}")
        return if (result.success && !result.hasViscaError) 0 else -1
    }
}
