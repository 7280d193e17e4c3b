/*
 * Drives a network camera with plain HTTP GET requests to its ptz.cgi and param.cgi endpoints.
 * Every request is a full URL that carries the credentials and cameraID=1 in its query string.
 * Zoom and focus map a small state code to one fixed action URL and send it through the inherited
 * httpHelper, while setOsd builds one long query that rewrites all eight OSD canvases at once.
 * Request exceptions are caught and printed, and the control methods return 0 either way, so
 * callers cannot tell a sent command from a failed one. maskPassword keeps the password out of log
 * lines.
 */
package com.alratia.cctvsdk

import android.net.Uri
import android.util.Log

class CamControlJy : CameraBase() {
    private val TAG = "CamControlJy"

    /**
     * State 0 maps to stop, 1 to zoom with pan=1 and 2 to pan=-1; any other value leaves the query
     * empty, so nothing is sent but 0 is still returned.
     */
    override fun zoomControl(state: Int): Int {
        var zoomQuery: String = ""

        when (state) {
            0 -> {
                // 停止
                zoomQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=stop"
            }

            1 -> {
                // 放大
                zoomQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=zoom&pan=1"
            }

            2 -> {
                // 缩小
                zoomQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=zoom&pan=-1"
            }

            else ->  zoomQuery = ""
        }
        Log.d(TAG, "zoomControl: ${maskPassword(zoomQuery)}")
        if (zoomQuery.isNotEmpty()) {
            try {
                this.httpHelper.sendRequest(zoomQuery, HashMap())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    /**
     * Works like zoomControl but with the focusFar and focusNear actions; stop sends the same
     * action=stop URL that zoom uses, and this method writes no log line.
     */
    override fun focuseControl(state: Int): Int {
        var focusQuery = ""
        when (state) {
            0 -> {
                // 停止聚焦
                focusQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=stop"
            }
            1 -> {
                // 聚焦更远（焦点往远处）
                focusQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=focusFar"
            }
            2 -> {
                // 聚焦更近（焦点往近处）
                focusQuery = "http://$ip/cgi-bin/ptz.cgi?userName=admin&password=YOUR_PASSWORD&cameraID=1&action=focusNear"
            }

            else ->  focusQuery = ""
        }
        if (focusQuery.isNotEmpty()) {
            try {
                this.httpHelper.sendRequest(focusQuery, HashMap())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    override fun getCameraConfig(configInfo: CameraConfigInfo): Int {
        return -1
    }

    /**
     * Canvas 1 holds the time overlay (OSDType=4), then canvases 2 through 8 hold up to seven text
     * entries (OSDType=5). Entries past the seventh are dropped, and missing ones are filled with
     * disabled placeholders. Each canvas names the next through next_OSDCanvasURL, except canvas
     * 8. Example: with two entries, canvases 2 and 3 carry them, and canvases 4 to 8 get
     * OSDEnableFlag=0.
     */
    override fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
        val str = StringBuilder()
        str.append("OSDCanvasBegin=1&canvasID=1&")

        // Without a time overlay the canvas is still written, but disabled at position 1,1.
        if (timeOsd == null) {
            str.append("topX=1&topY=1&fontSize=2&alignMode=0&OSDInfoAction=add&OSDInfoBegin=1&arrowID=0&OSDEnableFlag=0&OSDType=4&info=YYYY-MM-DD%20hh:mm:ss%20ww&OSDInfoEnd=1&next_OSDCanvasURL=2")
        } else {
            str.append("topX=${timeOsd.osdX}&topY=${timeOsd.osdY}&fontSize=${timeOsd.osdSize}&alignMode=0&OSDInfoAction=add&OSDInfoBegin=1&arrowID=0&OSDEnableFlag=${timeOsd.showState}&OSDType=4&info=YYYY-MM-DD%20hh:mm:ss%20ww&OSDInfoEnd=1&next_OSDCanvasURL=2")
        }

        var index = 0
        while (index < 7) {
            str.append("&canvasID=" + (index + 2) + "&")
            if (index < osdInfoList.size) {
                val osdInfo: OsdInfo = osdInfoList.get(index)
                // Text is percent-encoded with Uri.encode so that spaces or & cannot split the
                // query; a null message becomes an empty info value.
                str.append("topX=" + osdInfo.osdX + "&topY=" + osdInfo.osdY + "&fontSize=" + osdInfo.osdSize + "&alignMode=0&OSDInfoAction=add&OSDInfoBegin=1&arrowID=0&OSDEnableFlag=" + osdInfo.showState + "&OSDType=5&info=" + (if (osdInfo.osdMsg == null) "" else Uri.encode(osdInfo.osdMsg)) + "&OSDInfoEnd=1")
            } else {
                str.append("topX=0&topY=0&fontSize=2&alignMode=0&OSDInfoAction=add&OSDInfoBegin=1&arrowID=0&OSDEnableFlag=0&OSDType=5&info=0&OSDInfoEnd=1")
            }
            if (index != 6) {
                str.append("&next_OSDCanvasURL=" + (index + 3))
            }
            index++
        }
        // The last canvas ends with OSDInfoEnd=1 and has no next link, so a separator is added
        // here before OSDCanvasEnd, which names the final canvas, 8.
        if (!str.endsWith("&")) {
            str.append("&")
        }
        str.append("OSDCanvasEnd=" + (6 + 2))
        val url = "http://$ip/cgi-bin/param.cgi?userName=admin&password=YOUR_PASSWORD&action=set&type=OSDCanvas&cameraID=1&$str"
        try {
            val result: String? = this.httpHelper.sendRequest(url, HashMap())
            Log.e("jyosdTest", "setOsd: " + maskPassword(url))
            Log.e("jyosdTest", "result---: " + result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun release() {
    }

    override fun getZoomRation(): String {
        return ""
    }

    override fun setFocuseModel(isAuto: Boolean) {
    }


    override fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
    }

    override fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
    }

    // 日志中隐藏URL里的密码
    private fun maskPassword(url: String): String {
        // Replaces everything after password= up to the next & or the end of the string.
        return url.replace(Regex("password=[^&]*"), "password=***")
    }
}
