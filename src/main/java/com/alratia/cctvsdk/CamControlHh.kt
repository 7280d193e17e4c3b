/*
 * Controls a camera at ip over HTTP. Zoom and focus go out as setPTZCfg command URLs, while OSD,
 * white balance and presets go out as form posts. Exposure is set through a camera_set CGI URL,
 * and getCameraConfig reads two camera_get responses back by pulling <int> values out with a
 * regex. One-push focus is debounced on a private single-thread scheduler: each call bumps a
 * request id under focusOnePushLock, cancels the pending task and schedules a new one, which acts
 * only if its id is still the latest. release invalidates and cancels that task and shuts the
 * scheduler down, after which focusOnePushTrigger returns -1.
 */
package com.alratia.cctvsdk

import android.util.Log
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

class CamControlHh : CameraBase() {
    private val TAG = "CamControlHh"
    /**
     * Pending or running one-push task; it is read and replaced only while holding
     * focusOnePushLock.
     */
    private var focusOnePushFuture: ScheduledFuture<*>? = null
    /**
     * Generation counter bumped by every trigger and by release, so a scheduled task that sees a
     * different value knows it was superseded and does nothing.
     */
    private var focusOnePushRequestId = 0L
    private val focusOnePushLock = Any()
    /**
     * The thread is a daemon, so a pending one-push task does not keep the process alive, and with
     * one thread the tasks never overlap.
     */
    private val focusOnePushExecutor = Executors.newSingleThreadScheduledExecutor(ThreadFactory { runnable ->
        Thread(runnable, "hh-focus-one-push").apply {
            isDaemon = true
        }
    })

    /**
     * State 0 sends command 0, which the one-push task uses to stop motion; 1 and 2 send commands
     * 13 and 14; any other state sends nothing. Returns 0 without checking the request.
     */
    override fun zoomControl(state: Int):Int {
        var url: String? = null
        when (state) {
            0 -> {
                url = "http://$ip/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
            1 -> {
                url = "http://$ip/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
            2 -> {
                url = "http://$ip/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
        }
        url?.let { httpRequest(it) }
        return 0
    }

    /**
     * Same shape as zoomControl with commands 11 and 12; state 0 sends the same command 0.
     */
    override fun focuseControl(state: Int):Int {
        var url: String? = null
        when (state) {
            0 -> {
                url = "http://$ip/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
            1 -> {
                url = "http://$ip/form/setPTZCfg?command=11&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
            2 -> {
                url = "http://$ip/form/setPTZCfg?command=12&ZFSpeed=0&PTSpeed=0&panSpeed=6&tiltSpeed=6"
            }
        }
        url?.let { httpRequest(it) }
        return 0
    }

    override fun focusOnePushTrigger():Int {
        try {
            synchronized(focusOnePushLock) {
                focusOnePushRequestId++
                val requestId = focusOnePushRequestId
                // cancel(true) drops a pending task and interrupts one sleeping between its move
                // and stop commands; that task's finally block still sends the stop.
                focusOnePushFuture?.cancel(true)
                // Debounce example: calls at 0, 200 and 400 ms leave only the last task, which
                // runs at 900 ms.
                focusOnePushFuture = focusOnePushExecutor.schedule({
                    val shouldRun: Boolean
                    synchronized(focusOnePushLock) {
                        // A task whose id is stale was superseded after it had already been
                        // dequeued, so it exits without sending anything.
                        shouldRun = requestId == focusOnePushRequestId
                    }
                    if (!shouldRun) {
                        return@schedule
                    }
                    try {
                        // Sends state 2 for FOCUS_ONE_PUSH_STOP_DELAY_MS, then sends state 0 in
                        // every case, even after an interrupt.
                        zoomControl(2)
                        Thread.sleep(FOCUS_ONE_PUSH_STOP_DELAY_MS)
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag so the cancellation stays visible to the
                        // executor thread.
                        Thread.currentThread().interrupt()
                    } finally {
                        zoomControl(0)
                    }
                }, FOCUS_ONE_PUSH_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
            }
            return 0
        } catch (e: Exception) {
            Log.e(TAG, "focusOnePushTrigger error: ${e.message}")
            return -1
        }
    }

    /**
     * Posts all OSD fields built by getOsdMap in one form request with basic-auth headers;
     * failures are only logged, so the caller gets no status.
     */
    override fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
        var postMap = getOsdMap(osdInfoList, timeOsd)
        var headerMap = createBasicAuthHeaderMap()
        try {
            httpHelper.sendRequestByPost("http://$ip/form/OSDSet",headerMap, postMap);
        }catch (e: Exception) {
            Log.e(TAG, "setOsd error: ${e.message}")
        }
    }

    /**
     * Auto focus deletes preset 203 and sets it again after a 1.5 s pause on the calling thread;
     * manual only deletes it. Preset errors are printed and swallowed, so every step runs
     * regardless.
     */
    override fun setFocuseModel(isAuto: Boolean) {
        if (isAuto) {
            deletePresetNum(203)
            try {
                Thread.sleep(1500)//auto focus: clear preset 203, wait, then set it again
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            setPresetNum(203)
        }else {
            deletePresetNum(203)
        }

    }

    /**
     * mode 0 selects "0" and any other mode "1". Gains on a 0–100 scale are scaled to 0–255 and
     * truncated: blue 50 gives 127.5, sent as 127. WBBG, WBM and WBRG are fixed. Only IOException
     * is caught.
     */
    override fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
        var modelValue = "0"
        if(mode == 0) {
            modelValue = "0";
        } else {
            modelValue = "1";
        }

        var blueValue = (blue * 2.55).toInt().toString()
        var redValue = (red * 2.55).toInt().toString()
        try {
            val formData: MutableMap<String, String> = LinkedHashMap()
            formData["flag"] = "3"
            formData["WBBG"] = "26"
            formData["WBM"] = "0"
            formData["WBRG"] = "24"
            formData["WBMode_Select"] = modelValue
            formData["WhiteBalanceBlueGain"] = blueValue
            formData["WhiteBalanceRedGain"] =redValue
            httpPost("http://$ip/form/CameraSet",formData);
        }catch (e: IOException) {
            Log.e(TAG, "setWhiteBalance error: ${e.message}")
        }
    }

    /**
     * Mode 0 sends only ExposureMode=0; any other mode is sent as given, together with shutter and
     * gain values.
     */
    override fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
        var url = ""
        if (mode == 0) {
            url = "http://$ip/cgi/camera_set?Channel=1&Group=ExposureInfo&ExposureMode=0"
        }else {
            // shutterSpeed is an index into shutterArr; 0 and anything outside 1..18 fall back to
            // index 0, the value 25. Example: 15 gives 1000.
            val shutterIndex = if (shutterSpeed in 1 until shutterArr.size) {
                shutterSpeed
            } else {
                0
            }
            val shutterValue = shutterArr[shutterIndex]
            // Gain is read in steps of ten: 35 gives level 3, value 8; 70 and above clamp to 64,
            // the last entry.
            val gainLevel = gain / 10
            var gainValue = if (gainLevel >= agcArr.size) {
                agcArr[agcArr.size - 1]
            }else {
                agcArr[gainLevel]
            }

            url = "http://$ip/cgi/camera_set?Channel=1&Group=ExposureInfo&ExposureMode=" +
                    "$mode&AGCMax=$gainValue&ShutterMax=$shutterValue&AGCManual=$gainValue"
            //ExposureMode   (0自动曝光  1手动曝光)
            //AGCMax    （1 2 4 8 16 32 64 ）
        }
        httpRequest(url)
    }

    /**
     * No zoom ratio is queried; the result is always empty.
     */
    override fun getZoomRation(): String {
        return ""
    }

    override fun getCameraConfig(configInfo: CameraConfigInfo): Int {
        //曝光设置
        val cameraSetMsg = httpGet(
            "http://$ip/cgi/camera_get?Channel=1&Group=ExposureInfo"
        )
        Log.d(TAG, "getCameraConfigHH: $cameraSetMsg")
        // Each group fills its fields only when its request returned a body; a missing tag parses
        // as 0.
        if (cameraSetMsg != null) {
            //曝光模式  int
            configInfo.expMode = parseXmlInt(cameraSetMsg, "ExposureMode")
            //gain    int  AGCManual
            // The gain is reported in the tens steps that setExposureModel takes. A value not in
            // agcArr reports 0.
            val tempGainIndex = agcArr.indexOf(parseXmlInt(cameraSetMsg, "AGCManual"))
            configInfo.gain = if (tempGainIndex == -1) 0 else tempGainIndex * 10
            //shutter    int    ShutterManual
            val tempShutter = parseXmlInt(cameraSetMsg, "ShutterManual")
            // Reverses the lookup in setExposureModel: ShutterManual 1000 reports 15, and an
            // unlisted value reports 0, the same as 25.
            val tempShutterIndex = shutterArr.indexOf(tempShutter)
            configInfo.shutter = if (tempShutterIndex == -1) 0 else tempShutterIndex
        }
        //白平衡设置
        val basicInfo = httpGet(
            "http://$ip/cgi/camera_get?Channel=1&Group=BasicInfo"
        )
        // Gains go back from 0–255 to 0–100 by truncating division, so a round trip can lose one:
        // 50 is sent as 127 and read back as 127 / 2.55 = 49.8, reported as 49.
        if (basicInfo != null) {
            //白平衡模式    int  WBMode
            configInfo.wbModel = parseXmlInt(basicInfo, "WBMode")
            //red    int  WBRGain
            configInfo.wbRed = ((parseXmlInt(basicInfo, "WBRGain")) / 2.55f).toInt()
            //blue   int  WBBGain
            configInfo.wbBlue = ((parseXmlInt(basicInfo, "WBBGain")) / 2.55f).toInt()
        }
        Log.d(TAG, "getCameraConfig: ===============${configInfo.toString()}")
        // Returns 1 only when both requests gave null; if one succeeds the result is 0 and the
        // other group's fields keep their previous values.
        return if ((basicInfo == null) && (cameraSetMsg == null)) 1 else 0
    }


    /**
     * Bumps the id and cancels under the lock so a queued task cannot act, then shutdownNow
     * interrupts a running one; later triggers are rejected.
     */
    override fun release(){
        synchronized(focusOnePushLock) {
            focusOnePushRequestId++
            focusOnePushFuture?.cancel(true)
            focusOnePushFuture = null
        }
        focusOnePushExecutor.shutdownNow()
    }

    /**
     * Finds the first tag element containing an <int> of decimal digits, across line breaks, and
     * returns that number; no match gives 0. Example: <WBMode><int>1</int></WBMode> gives 1.
     */
    private fun parseXmlInt(xml: String, tag: String): Int {
        val pattern = Pattern.compile("<$tag>.*?<int>(\\d+)</int>.*?</$tag>", Pattern.DOTALL)
        val matcher: Matcher = pattern.matcher(xml)
        if (matcher.find()) {
            matcher.group(1)?.let { return it.toInt() }
        }
        return 0
    }

    /**
     * The index into this table is the shutter value the app uses, so setExposureModel and
     * getCameraConfig both depend on this order.
     */
    private val shutterArr = intArrayOf(
        25, 50, 75, 100, 125, 150, 175, 200,
        225, 250, 300, 400, 500, 750, 800, 1000,
        2000, 4000, 8000)
    /**
     * App-side gain is ten times the index here: 0 means 1 and 60 means 64.
     */
    private val agcArr = intArrayOf(1, 2, 4, 8, 16, 32, 64)

    /**
     * Keys keep insertion order. A null timeOsd writes only DTimeOSDEnable=0. Five text slots are
     * always written; a slot past the end of the list, or any slot with a null list, gets only its
     * enable key set to "0".
     */
    private fun getOsdMap(osdInfoList: List<OsdInfo>?, timeOsd: OsdInfo?): Map<String, String>{
        val map: MutableMap<String, String> = LinkedHashMap()
        if(timeOsd == null) {
            map["DTimeOSDEnable"] = "0"
        }else {
            map["DTimeOSDEnable"] = timeOsd.showState.toString()
            map["DTimeOSDSize"] = getTextSize(timeOsd.osdSize).toString()
            map["DTimeOSDX"] = timeOsd.osdX.toString()
            map["DTimeOSDY"] = timeOsd.osdY.toString()
        }
        for (i in 0 until 5) {
            val index = i + 1
            val osdEnable = "Text${index}OSDEnable"
            val osdX = "Text${index}OSDX"
            val osdY = "Text${index}OSDY"
            val osdStr = "OSD${index}Str"
            val osdSize = "OSD${index}Size"
            if (osdInfoList != null && i < osdInfoList.size) {
                val osdInfo = osdInfoList[i]
                map[osdEnable] = osdInfo.showState.toString()
                map[osdX] = osdInfo.osdX.toString()
                map[osdY] = osdInfo.osdY.toString()
                var osdMsg: String = osdInfo.osdMsg ?: ""
                // trim the text until it fits into 64 bytes of gb2312
                while (osdMsg.length > 0) {
                    try {
                        var maxBytes = 64
                        val len = osdMsg.toByteArray(charset("gb2312")).size
                        if (len <= maxBytes) {
                            break
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    // GB2312 takes two bytes per Chinese character, so 40 such characters, 80
                    // bytes, are cut one character at a time down to 32.
                    osdMsg = osdMsg.substring(0, osdMsg.length - 1)
                }
                map[osdStr] = osdMsg
                map[osdSize] = getTextSize(osdInfo.osdSize).toString()
            } else {
                map[osdEnable] = "0"
            }
        }
        return map
    }



    /**
     * Size 3 or more gives 1, size 2 gives 3, and 1 or less gives 9.
     */
    private fun getTextSize(size:Int):Int{
        return if (size >= 3) 1 else if(size <= 1) 9 else 3
    }

    /**
     * Preset numbers go out one lower, so preset 203 is sent as 202. Errors are printed and not
     * passed on.
     */
    private fun deletePresetNum(presetNum:Int){
        val map: MutableMap<String, String> = LinkedHashMap()
        map["existFlag"] = "0"
        map["flag"] = "5"
        map["language"] = "cn"
        map["presetName"] = ""
        map["presetNum"] = (presetNum-1).toString()
        try {
            httpPost("http://$ip/form/presetSet?_=1546481484543", map)
        }catch (e: IOException){
            e.printStackTrace()
        }
    }

    /**
     * Same request as deletePresetNum but with existFlag 1 and flag 4.
     */
    private fun setPresetNum(presetNum:Int){
        val map: MutableMap<String, String> = LinkedHashMap()
        map["existFlag"] = "1"
        map["flag"] = "4"
        map["language"] = "cn"
        map["presetName"] = ""
        map["presetNum"] = (presetNum-1).toString()
        try {
            httpPost("http://$ip/form/presetSet?_=1534295964253", map)
        }catch (e: IOException){
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * A one-push task acts only after 500 ms pass with no newer trigger.
         */
        private const val FOCUS_ONE_PUSH_DEBOUNCE_MS = 500L
        /**
         * How long the one-push move command stays active before the stop is sent.
         */
        private const val FOCUS_ONE_PUSH_STOP_DELAY_MS = 60L
    }
}
