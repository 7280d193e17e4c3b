/*
 * Drives a network camera over HTTP by posting JSON requests to one endpoint built from the
 * configured camera IP. It sets OSD text, white balance, exposure, focus, zoom and digital zoom,
 * and reads the video-input configuration back into a CameraConfigInfo. Every request carries the
 * session and id from the login call, and the setting and reading methods call ensureLoggedIn
 * first, returning early when no session exists. A heartbeat thread started by startHeartThread
 * sends a keep-alive every 20 seconds and logs in again when one fails, so the volatile session
 * fields are written by that thread and read by callers. White balance, exposure and focus mode
 * are each sent twice, once for the auto scene and once for the roadway scene.
 */
package com.alratia.cctvsdk

import android.util.Base64
import android.util.Log
import com.alratia.robot.utils.HyCameraConfigJsonBuilder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Hy 摄像头控制工具类
 * 通过 HttpHelper 发送 HTTP 请求
 */
class CamHyOsdUtil {
    private val TAG = "CamHyOsdUtil"

    /**
     * Every request goes through its postJsonViaHttpURLConnection, whose reply is a nullable
     * string. Methods that read replies check for null or empty first. setOsd, setWhiteBalance,
     * setExposureModel, zoom, focus, focusOnePushTrigger and focusMode send without acting on the
     * reply.
     */
    private val cctvUtils = HttpHelper()



    // --- Core State ---
    @Volatile
    private var camLoginSession: String = ""
    /**
     * Login id and session (the field above) are filled only by loginCommand and copied as raw
     * text into every request. An empty session means not logged in, which the setting and reading
     * methods check after ensureLoggedIn. Both are volatile because the heartbeat thread may
     * replace them while a caller thread builds a request.
     */
    @Volatile
    private var camLoginId: String = ""
    /**
     * Last parsed getConfig reply. getCameraAllConfig clears it before each fetch, so null
     * afterwards means that fetch failed; getConfigValue and focusMode read it right after that
     * call.
     */
    private var cameraConfigResponse: CameraConfigResponse? = null

    /**
     * Rebuilt from cameraConfig().cameraIp on every access rather than cached, so each request
     * uses whatever that call returns at the time.
     */
    private val camUrl: String get() = "http://${cameraConfig().cameraIp}/SDK/UNIV_API"
    private val HEARTBEAT_INTERVAL_MS = 20_000L // 心跳包间隔（20秒）


    // --- 心跳线程管理 ---
    @Volatile
    private var heartbeatThread: Thread? = null
    /**
     * Together with heartbeatThread above, the running flag keeps startHeartThread from starting a
     * second loop and is the loop's exit condition. stopHeartThread clears it and interrupts the
     * thread.
     */
    @Volatile
    private var isHeartThreadRunning = false

    // --- OSD Setting Constants ---
    private val getZoomNumTemplate = "{" +
            "\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"ptz\",\"method\":\"getLensZoomRation\"}}"
    // 可使用zoomRation直接控制变倍
    private val setZoomAsPosition = "{" +
            "\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"ptz\",\"method\":\"setLensZoomRation\"},\"params\":{\"enable\":\${enable},\"zoomRation\":\${zoomRation}}}"
    /**
     * The login body has fixed values and no placeholders. In the other templates, tokens such as
     * ${session} are literal text, because the dollar sign is escaped, and String.replace swaps
     * them for values. Session and id are inserted unquoted, so they form JSON numbers only when
     * the login returned numeric text.
     */
    private val loginJsonTemplate =
        "{\"session\":0,\"id\":2,\"call\":{\"service\":\"rpc\",\"method\":\"login\"},\"params\":{\"userName\":\"admin\",\"password\":\"YOUR_PASSWORD_HASH\",\"random\":\"8FH772\",\"ip\":\"127.0.0.1\",\"port\":80,\"encryptType\":1}}"
    /**
     * Sent by sendHeartCommand from the heartbeat loop once per HEARTBEAT_INTERVAL_MS.
     */
    private val heartJsonTemplate =
        "{\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"rpc\",\"method\":\"keepAlive\"},\"params\":{\"timeout\":60}}"
    /**
     * Holds 15 custom text slots. setOsd fills the first eight (osdMsg1 to osdMsg8), and the last
     * seven always go out empty and disabled. Each rect carries only x and y, with width and
     * height 0. The time title has its own position and enable flag, and OSDFont comes from
     * osdSize.
     */
    private val osdJsonTemplate =
        "{\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"videoEnc\",\"method\":\"setOSDConfig\"},\n" +
        "\"params\":{\"channel\":0,\"table\":{\"channelTitle\":{\"data\":\"Y2hhbm5lbHRpdGxl\",\"enable\":false,\"rect\":[0,0,0,0]},\"cpuTemperatureDisp\":{\"enable\":false},\n" +
        "\"custom\":[{\"data\":\"\${osdMsg1}\",\"enable\":\${showState1},\"rect\":[\${osdX1},\${osdY1},0,0]},\n" +
        "{\"data\":\"\${osdMsg2}\",\"enable\":\${showState2},\"rect\":[\${osdX2},\${osdY2},0,0]},\n" +
        "{\"data\":\"\${osdMsg3}\",\"enable\":\${showState3},\"rect\":[\${osdX3},\${osdY3},0,0]},\n" +
        "{\"data\":\"\${osdMsg4}\",\"enable\":\${showState4},\"rect\":[\${osdX4},\${osdY4},0,0]},\n" +
        "{\"data\":\"\${osdMsg5}\",\"enable\":\${showState5},\"rect\":[\${osdX5},\${osdY5},0,0]},\n" +
        "{\"data\":\"\${osdMsg6}\",\"enable\":\${showState6},\"rect\":[\${osdX6},\${osdY6},0,0]},\n" +
        "{\"data\":\"\${osdMsg7}\",\"enable\":\${showState7},\"rect\":[\${osdX7},\${osdY7},0,0]},\n" +
        "{\"data\":\"\${osdMsg8}\",\"enable\":\${showState8},\"rect\":[\${osdX8},\${osdY8},0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]}],\n" +
        "\"enableSnapOSD\":false,\"photo\":{\"data\":\"\",\"enable\":false,\"rect\":[0,0,0,0]},\n" +
        "\"property\":{\"OSDAlgn\":{\"value\":0},\"OSDColor\":{\"type\":0,\"value\":0},\"OSDFont\":\${osdSize},\"OSDProperty\":3,\"dateFormat\":0,\"timeFormat\":0},\n" +
        "\"temperatureDisp\":{\"enable\":false},\"temperatureDrift\":{\"enable\":true},\"thermalTemperatureDisp\":{\"enable\":false},\n" +
        "\"timeTitle\":{\"enable\":\${TimeOsdEnable},\"enableWeek\":false,\"rect\":[\${TimeOsdX},\${TimeOsdY},0,0]}}}}"


    /**
     * Both white-balance templates put the scene name in the scene field and also use it as the
     * key under which the settings sit. The auto-mode body still carries a custom rgb of
     * [50,50,50].
     */
    private val whiteBalanceAutoTemplate =
        "{\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"videoIn\",\"method\":\"setConfig\"},\"params\":{\"channel\":0,\"table\":{\"scene\":\"\${sceneName}\",\"\${sceneName}\":{\"whiteBalance\":{\"custom\":{\"rgb\":[50,50,50]},\"mode\":\"auto\"}}}}}"
    /**
     * Custom mode fills rgb as [red, 50, blue], so green is always sent as 50.
     */
    private val whiteBalanceCustomTemplate =
        "{\"session\":\${session},\"id\":\${id},\"call\":{\"service\":\"videoIn\",\"method\":\"setConfig\"},\"params\":{\"channel\":0,\"table\":{\"scene\":\"\${sceneName}\",\"\${sceneName}\":{\"whiteBalance\":{\"custom\":{\"rgb\":[\${RED},50,\${BLUE}]},\"mode\":\"custom\"}}}}}"

    /**
     * getConfig request for channel 0. getCameraAllConfig parses its reply into
     * cameraConfigResponse, and getVideoInConfig keeps the reply as raw JSON.
     */
    private val ConfigValue = "{\n" +
            "  \"session\": \${session},\n" +
            "  \"id\": \${id},\n" +
            "  \"call\": {\n" +
            "    \"service\": \"videoIn\",\n" +
            "    \"method\": \"getConfig\"\n" +
            "  },\n" +
            "  \"params\": {\n" +
            "    \"channel\": 0\n" +
            "  }\n" +
            "}"

    /**
     * Auto exposure sends only the mode; gain, iris and shutter are left out.
     */
    private val exposureAutoTemplate =
        "{\n" +
                "  \"session\": \${session},\n" +
                "  \"id\": \${id},\n" +
                "  \"call\": {\n" +
                "    \"service\": \"videoIn\",\n" +
                "    \"method\": \"setConfig\"\n" +
                "  },\n" +
                "  \"params\": {\n" +
                "    \"channel\": 0,\n" +
                "    \"table\": {\n" +
                "      \"scene\": \"\${sceneName}\",\n" +
                "      \"\${sceneName}\": {\n" +
                "        \"exposure\": {\n" +
                "          \"mode\": \"auto\"\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}"

    /**
     * mode is manual, shutterFirst or irisFirst, as chosen in setExposureModel. shutter is quoted
     * because it is a fraction string from shutterArr, while gain and iris go in as numbers.
     */
    private val exposureManualTemplate =
        "{\n" +
                "  \"session\": \${session},\n" +
                "  \"id\": \${id},\n" +
                "  \"call\": {\n" +
                "    \"service\": \"videoIn\",\n" +
                "    \"method\": \"setConfig\"\n" +
                "  },\n" +
                "  \"params\": {\n" +
                "    \"channel\": 0,\n" +
                "    \"table\": {\n" +
                "      \"scene\": \"\${sceneName}\",\n" +
                "      \"\${sceneName}\": {\n" +
                "        \"exposure\": {\n" +
                "          \"mode\": \"\${mode}\",\n" +
                "          \"gain\":\${gain},\n" +
                "          \"iris\":\${iris},\n" +
                "          \"shutter\":\"\${shutter}\"\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}"


    /**
     * Shutter values are exchanged with callers as indexes 0 to 18. setExposureModel maps an index
     * to its string, and getConfigValue maps the camera's string back with indexOf.
     */
    private val shutterArr:Array<String> = arrayOf("1/25", "1/50", "1/75", "1/100", "1/125",
        "1/150", "1/175", "1/200", "1/225", "1/250", "1/300", "1/400", "1/500", "1/750",
        "1/1000", "1/2000", "1/4000", "1/10000", "1/100000");


    //PTZ相机控制代码：调倍JSON模板
    private var mCommandZoom = "{\n" +
            "  \"session\": \${session},\n" +
            "  \"id\": \${id},\n" +
            "  \"call\": {\n" +
            "    \"service\": \"ptz\",\n" +
            "    \"method\": \"setPTZCmd\"\n" +
            "  },\n" +
            "  \"params\": {\n" +
            "    \"channel\": 0,\n" +
            "    \"continuousZoomSpace\": {\n" +
            "      \"z\": \${Num}\n" +
            "    }\n" +
            "  }\n" +
            "}"
    //PTZ相机控制代码：调焦JSON模板
    private var mCommandFocus = "{\n" +
            "  \"session\": \${session},\n" +
            "  \"id\": \${id},\n" +
            "  \"call\": {\n" +
            "    \"service\": \"ptz\",\n" +
            "    \"method\": \"setPTZCmd\"\n" +
            "  },\n" +
            "  \"params\": {\n" +
            "    \"channel\": 0,\n" +
            "    \"focusCtrl\":{\n" +
            "     \"focus\":\${Num}\n" +
            "     }\n" +
            "  }\n" +
            "}"
    /**
     * Takes no value; it only asks the camera to focus once on channel 0.
     */
    private val focusOnePushTriggerTemplate =
        "{\n" +
                "  \"session\": \${session},\n" +
                "  \"id\": \${id},\n" +
                "  \"call\": {\n" +
                "    \"service\": \"ptz\",\n" +
                "    \"method\": \"setOneKeyFocus\"\n" +
                "  },\n" +
                "  \"params\": {\n" +
                "    \"channel\": 0\n" +
                "  }\n" +
                "}"

    //PTZ相机控制代码：聚焦模式
    private var mCommandFocuseMode = "{\n" +
            "  \"session\": \${session},\n" +
            "  \"id\": \${id},\n" +
            "  \"call\": {\n" +
            "    \"service\": \"videoIn\",\n" +
            "    \"method\": \"setConfig\"\n" +
            "  },\n" +
            "  \"params\": {\n" +
            "    \"channel\": 0,\n" +
            "    \"table\": {\n" +
            "      \"scene\": \"\${sceneName}\",\n" +
            "      \"\${sceneName}\": {\n" +
            "        \"focus\": {\n" +
            "          \"minFocusLength\": \"10cm\",\n" +
            "          \"mode\": \"\${mode}\",\n" +
            "  \"alg\": \"classical\",\n" +
            "  \"initializeLens\": 1,\n" +
            "  \"ratioLimit\": 10,\n" +
            "  \"ratioShow\": 0,\n" +
            "  \"sensitivity\": \"middle\"\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "}"

    // --- 数字变倍常量 ---
    private val MAX_DIGITAL_ZOOM_RATIO = 12
    /**
     * With MAX_DIGITAL_ZOOM_RATIO above, enabling digital zoom targets a ratioLimit of 12 * 10 =
     * 120, and disabling targets 10. getConfigValue reports digital zoom as on whenever the
     * roadway ratioLimit is above 10.
     */
    private val OPTICAL_ZOOM_RATIO = 10
    /**
     * Values written to and compared against zoomOsd.mode in the PTZ OSD config.
     */
    private val ZOOM_OSD_MODE_OPEN = "open"
    private val ZOOM_OSD_MODE_CLOSE = "close"


    /**
     * 启动心跳保活线程
     */
    fun startHeartThread() {
        // The flag is set before the thread is created, so a second call made while the loop runs
        // returns here without starting another.
        if (isHeartThreadRunning) return
        isHeartThreadRunning = true
        heartbeatThread = Thread {
            Log.d(TAG, "Heartbeat thread started.")
            while (isHeartThreadRunning) {
                try {
                    // A false result covers three cases: no session yet, a failed request, or a
                    // reply without result true. In each case the loop logs in again, and the next
                    // keep-alive, one interval later, uses the new session.
                    val success = sendHeartCommand()
                    if (!success) {
                        loginCommand()
                    }
                    // This sleep is usually where stopHeartThread's interrupt lands, ending the
                    // loop through the InterruptedException branch.
                    Thread.sleep(HEARTBEAT_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    Log.d(TAG, "Heartbeat thread interrupted, exiting.")
                    break
                } catch (e: Exception) {
                    // Any other exception waits 5 s instead of the full interval, then loops
                    // straight back to another keep-alive.
                    Log.e(TAG, "Error in heartbeat loop: $e")
                    try {
                        Thread.sleep(5000)
                    } catch (ie: InterruptedException) {
                        Log.d(TAG, "Heartbeat thread interrupted, exiting.")
                        break
                    }
                }
            }
            // Cleared when the loop ends by interrupt so startHeartThread can start a new thread,
            // but only if no newer heartbeat thread has replaced this one.
            if (heartbeatThread === Thread.currentThread()) isHeartThreadRunning = false
        }.apply {
            // The start time in the name keeps threads from successive start calls apart in logs
            // and thread dumps.
            name = "CamHeartbeat-${System.currentTimeMillis()}"
            start()
        }
    }

    /**
     * 执行登录
     */
    private fun loginCommand() {
        try {
            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, loginJsonTemplate)
            // A reply containing the text error anywhere is rejected here, as is a null or empty
            // one. The current session and id then stay unchanged.
            if (resultStr.isNullOrEmpty() || resultStr.contains("error")) return

            val jsonObj = JSONObject(resultStr)
            // The id returned by the camera replaces the one in the login template and is echoed
            // in every later request.
            if (jsonObj.has("id")) camLoginId = jsonObj.optString("id")

            // session 可能在 params 或根节点
            if (jsonObj.optJSONObject("params")?.has("session") == true) {
                // A session under params wins over one at the root. If neither exists, the old
                // session is kept.
                camLoginSession = jsonObj.optJSONObject("params")!!.optString("session")
                Log.i(TAG, "Login success: ID=$camLoginId, Session=$camLoginSession")
            } else if (jsonObj.has("session")) {
                camLoginSession = jsonObj.optString("session")
            }
        } catch (e: Exception) {
            // Failures are only logged; callers see just the session staying as it was.
            Log.e(TAG, "Login request failed: $e")
        }
    }

    /**
     * 发送心跳包
     */
    private fun sendHeartCommand(): Boolean {
        // Without a session it reports failure at once, so the heartbeat loop's first pass
        // performs the initial login.
        if (camLoginSession.isEmpty()) return false
        try {
            val json = heartJsonTemplate
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)
            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, json)
            // Success requires a non-empty reply without the text error and a result field that is
            // true. A missing result counts as false.
            if (resultStr.isNullOrEmpty() || resultStr.contains("error")) return false
            return JSONObject(resultStr).optBoolean("result", false)
        } catch (e: Exception) {
            // Parse and network errors become false, so the loop logs in again rather than
            // entering its 5 s error wait.
            return false
        }
    }

    /**
     * 停止心跳线程
     */
    fun stopHeartThread() {
        // The flag is cleared before the interrupt, so the loop exits at its next check even if
        // the interrupt arrives outside a sleep. Clearing heartbeatThread afterwards means the
        // ending thread is no longer current and leaves the flag alone.
        isHeartThreadRunning = false
        heartbeatThread?.interrupt()
        heartbeatThread = null
    }

    /**
     * 设置时间 OSD 参数
     */
    fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?) {
        // An empty session after ensureLoggedIn means the login attempt and the waits failed.
        // Nothing is sent, and the zoom OSD step after the try block is skipped too.
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) {
            Log.e(TAG, "setOsd failed: No valid session.")
            return
        }
        try {
            var jsonBody = osdJsonTemplate
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)

            // Slots without an entry in osdInfoList get empty text, hidden state and position 0.
            // Items past the eighth are ignored.
            for (i in 1..8) {
                val osdInfo = osdInfoList.getOrNull(i - 1)
                var reMsg = osdInfo?.osdMsg
                var osdMsg = ""
                if (reMsg != null) {
                    var reMsg: String = reMsg
                    // 截断文本，使其 UTF-8 字节数不超过 38
                    while (reMsg.toByteArray(Charsets.UTF_8).size > 38) {
                        // Removes one char at a time from the end. For example, 13 three-byte
                        // characters (39 bytes) lose one to reach 36 bytes, while 38 ASCII
                        // characters pass untouched.
                        reMsg = reMsg.substring(0, reMsg.length - 1)
                    }
                    // Text is Base64-encoded, so quotes or newlines in it cannot break the JSON
                    // template. A null message stays empty.
                    osdMsg = encode(reMsg) ?: ""
                }
                // Only showState 1 enables a slot; any other value or a missing entry sends false.
                val showState = if (osdInfo?.showState == 1) "true" else "false"
                // Positions are scaled by 10 and shifted by one. osdX 5 becomes 49, while 0 would
                // give -1 and is raised to 0.
                val osdX = ((osdInfo?.osdX ?: 0) * 10 - 1).coerceAtLeast(0).toString()
                val osdY = ((osdInfo?.osdY ?: 0) * 10 - 1).coerceAtLeast(0).toString()


                // Each slot's tokens include its number, so replacing ${osdMsg1} leaves ${osdMsg2}
                // intact for the next pass.
                jsonBody = jsonBody
                    .replace("\${osdMsg${i}}", osdMsg)
                    .replace("\${showState${i}}", showState)
                    .replace("\${osdX${i}}", osdX)
                    .replace("\${osdY${i}}", osdY)
            }

            // Without timeOsd, the time title uses position 727, 944 and is disabled. With one, it
            // is scaled like the custom slots.
            val timeOsdX = timeOsd?.let { (it.osdX * 10 - 1).coerceAtLeast(0) } ?: 727
            val timeOsdY = timeOsd?.let { (it.osdY * 10 - 1).coerceAtLeast(0) } ?: 944
            val timeOsdEnable = if (timeOsd?.showState == 1) "true" else "false"
            // Font size is at least 1, and is 1 when timeOsd or its osdSize is null.
            val osdSize = timeOsd?.osdSize?.coerceAtLeast(1) ?: 1

            jsonBody = jsonBody.replace("\${TimeOsdX}", timeOsdX.toString())
                .replace("\${TimeOsdY}", timeOsdY.toString())
                .replace("\${TimeOsdEnable}", timeOsdEnable)
                .replace("\${osdSize}", osdSize.toString())

            // The reply is not checked. After the try block, setZoomOsd(false) runs whether this
            // post succeeded or threw.
            cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            Log.d(TAG, "setOsd: Hy---------------------")
        } catch (e: Exception) {
            Log.e(TAG, "setOsd exception: $e")
        }
        // zoom osd
        setZoomOsd(false)

    }


    /**
     * Sets the white balance mode for the camera.
     * @param mode white balance mode (0: Auto, otherwise: Custom).
     * @param blue Blue gain value (used in Custom mode).
     * @param red Red gain value (used in Custom mode).
     */
    fun setWhiteBalance(mode: Int, blue: Int, red: Int) {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            // Mode 0 sends auto; any other value sends custom with the given red and blue.
            val jsonBodyAuto = if (mode == 0) {
                whiteBalanceAutoTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "auto")
            } else {
                whiteBalanceCustomTemplate
                    .replace("\${RED}", "$red")
                    .replace("\${BLUE}", "$blue")
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "auto")
            }

            val jsonBodyRoadway = if (mode == 0) {
                whiteBalanceAutoTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "roadway")
            } else {
                whiteBalanceCustomTemplate
                    .replace("\${RED}", "$red")
                    .replace("\${BLUE}", "$blue")
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "roadway")
            }

            // The auto scene is written first, then roadway, each as a separate request whose
            // reply is ignored. An exception in the first post skips the second.
            cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBodyAuto)
            cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBodyRoadway)
        } catch (e: Exception) {
            Log.e(TAG, "setWhiteBalance error: $e")
        }
    }

    /**
     * Sets the exposure model and parameters for the camera.
     */
    fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int) {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            // Mode 0 is auto exposure; every other mode builds the manual template with gain, iris
            // and shutter.
            val jsonBodyAuto = if (mode == 0) {
                exposureAutoTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "auto")
            } else {
                // shutterSpeed indexes shutterArr: 3 sends 1/100, and 19 or more falls back to
                // 1/25.
                val shutterValue:String = if (shutterSpeed < shutterArr.size) shutterArr[shutterSpeed] else shutterArr[0]
                // 2 and 3 pick the priority modes; 1 and any other non-zero value send manual.
                val modeName:String = when(mode){
                    2 -> "shutterFirst"
                    3 -> "irisFirst"
                    else -> "manual"
                }
                exposureManualTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${gain}", gain.toString())
                    .replace("\${iris}", aperture.toString())
                    .replace("\${shutter}", shutterValue)
                    .replace("\${mode}", modeName)
                    .replace("\${sceneName}", "auto")
            }

            val jsonBodyRoadway = if (mode == 0) {
                exposureAutoTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${sceneName}", "roadway")
            } else {
                val shutterValue:String = if (shutterSpeed < shutterArr.size) shutterArr[shutterSpeed] else shutterArr[0]
                val modeName:String = when(mode){
                    2 -> "shutterFirst"
                    3 -> "irisFirst"
                    else -> "manual"
                }
                exposureManualTemplate
                    .replace("\${session}", camLoginSession)
                    .replace("\${id}", camLoginId)
                    .replace("\${gain}", gain.toString())
                    .replace("\${iris}", aperture.toString())
                    .replace("\${shutter}", shutterValue)
                    .replace("\${mode}", modeName)
                    .replace("\${sceneName}", "roadway")
            }
            Log.d(TAG, "setExposureModelxxxxxxx: " + jsonBodyAuto + "," + jsonBodyRoadway)

            // Posts auto, then roadway; the replies are only logged.
            val resultStr1 = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBodyAuto)
            val resultStr2 = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBodyRoadway)
            Log.d(TAG, "setExposureModel: $resultStr1,,,$resultStr2")
        } catch (e: Exception) {
            Log.e(TAG, "setExposureModel error: $e")
        }
    }

    /**
     * Returns 0 once read, 1 when the config cannot be fetched (configinfo is then left untouched).
     */
    fun getConfigValue(configinfo: CameraConfigInfo): Int{
        // Refetches the whole config first, so each call makes a fresh getConfig request.
        getCameraAllConfig()
        if(cameraConfigResponse == null){
            return 1
        }
        // Only the roadway scene is read. Camera exposure modes map back to the numbers
        // setExposureModel takes, and an unknown mode is reported as 1 (manual).
        cameraConfigResponse?.let {
            Log.d(TAG, "xxxaagetConfigValue:--------- " + it)
            // Update exposure mode
            it.roadway?.exposure?.let { exposure ->
                configinfo.expMode = when (exposure.mode) {
                    "manual"       -> 1
                    "auto"         -> 0
                    "shutterFirst" -> 2
                    "irisFirst"    -> 3
                    else           -> 1
                }
                // gain and iris are copied as they are. The shutter string becomes its shutterArr
                // index, or 0 if the camera reports one not in that list.
                configinfo.gain = exposure.gain
                configinfo.iris = exposure.iris
                // Update shutter index
                configinfo.shutter = shutterArr.indexOf(exposure.shutter).takeIf { it != -1 } ?: 0
            }

            // Update white balance
            it.roadway?.whiteBalance?.let { wb ->
                // Update wbModel (0 for auto, 1 for custom)
                configinfo.wbModel = if (wb.mode == "auto") 0 else 1

                // Update wbRed and wbBlue from the custom RGB list if available
                wb.custom?.rgb?.let { rgb ->
                    if (rgb.size >= 3) {
                        // Red and blue come from the first and third rgb entries, matching the
                        // [red, 50, blue] order setWhiteBalance writes. Green is not returned.
                        configinfo.wbRed = rgb[0]
                        configinfo.wbBlue = rgb[2]
                    }
                }
            }

            // For example, ratioLimit 120 gives digitalZoom 1, and 10 gives 0. Without a focus
            // node or ratioLimit, the field keeps its previous value.
            it.roadway?.focus?.ratioLimit?.let {
                configinfo.digitalZoom = if (it > OPTICAL_ZOOM_RATIO) {
                    1
                } else {
                    0
                }
            }

            // Zoom read errors are caught here, so fields already filled stay and the method still
            // returns 0. zoomRation is set only for positive readings; for example, 250 becomes
            // 2.5.
            try {
                getCurrentZoomRation()?.takeIf { it > 0 }?.let { zoomRation ->
                    configinfo.zoomRation = String.format("%.1f", zoomRation / 100f)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getConfigValue get zoom ratio error", e)
            }
        }
        Log.d(TAG, "xxxaaagetConfigValue: " + configinfo)
        // 0 only means the config was fetched. Any section missing from it leaves the matching
        // fields as they were.
        return 0
    }
    private fun getCameraAllConfig(){
        // Cleared first, so a failed fetch cannot leave the previous reply in place for
        // getConfigValue or focusMode.
        cameraConfigResponse = null
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            val jsonBody = ConfigValue
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)

            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            Log.d(TAG, "getConfigValue Result: $resultStr")
            // A null reply throws at the non-null assertion, and a parse error throws too. Both
            // are caught below, leaving the field null.
            cameraConfigResponse = parseCameraConfigResponse(resultStr!!)

        } catch (e: Exception) {
            Log.e(TAG, "getCameraAllConfig error", e)
        }
    }
    private fun parseCameraConfigResponse(result: String): CameraConfigResponse? {
        // The parser result is used as is when it already holds a roadway scene.
        val parsed = CameraConfigJsonParser.parse(result)
        if (parsed?.roadway != null) {
            return parsed
        }

        val root = JSONObject(result)
        // Otherwise, a reply without result true yields null.
        if (!root.optBoolean("result", false)) {
            return null
        }

        val params = root.optJSONObject("params") ?: return null
        val table = params.optJSONObject("table")
        // The scene name comes from params first, then from params.table, and may end up empty.
        val sceneName = params.optString("scene").takeIf { it.isNotBlank() }
            ?: table?.optString("scene").orEmpty()
        // The first parse result is returned when neither the named scene nor an auto node exists,
        // or when the node lacks every config section.
        val scene = findSceneConfig(params, table, sceneName)
        if (scene == null || !isCameraConfigNode(scene)) {
            return parsed
        }

        // The found scene is copied into params under roadway, and the whole reply is parsed again
        // with it there.
        params.put("roadway", JSONObject(scene.toString()))
        return CameraConfigJsonParser.parse(root.toString())
    }

    private fun findSceneConfig(
        params: JSONObject,
        table: JSONObject?,
        sceneName: String,
    ): JSONObject? {
        // A named scene is looked up in params before table.
        if (sceneName.isNotBlank()) {
            val paramsScene = params.optJSONObject(sceneName)
            if (paramsScene != null) return paramsScene

            val tableScene = table?.optJSONObject(sceneName)
            if (tableScene != null) return tableScene
        }

        // Blank or unmatched names fall back to an auto node, again looking in params first.
        return params.optJSONObject("auto") ?: table?.optJSONObject("auto")
    }

    private fun isCameraConfigNode(config: JSONObject): Boolean {
        // A node counts as a scene config when it has at least one of these five sections.
        return config.has("exposure") ||
            config.has("focus") ||
            config.has("whiteBalance") ||
            config.has("videoColor") ||
            config.has("imageEnhancement")
    }
    /**
     * 获取当前变倍倍率
     */
    fun getZoomNum(): String {
        ensureLoggedIn()
        // An empty string means no session. The 0 returned below means the zoom read failed or
        // gave no zoomRation.
        if (camLoginSession.isEmpty()) return ""
        try {
            val value = getCurrentZoomRation()
            if (value != null) {
                Log.d(TAG, "getZoomNum value: $value")
                // 将倍率值（如1000）转换为实际倍率（如10.0）
                return String.format("%.1f", value / 100f)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getZoomNum error: $e")
        }
        // Also reached when the reply lacks zoomRation, not only after an exception.
        return "0"
    }

    /**
     * 控制数字变倍开关：开启时 ratioLimit 设为光学倍率乘以数字倍率，关闭时设为光学倍率。
     */
    fun setDigitalZoom(enable: Boolean): Int {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return -1

        return try {
            // Target ratioLimit is 120 when enabling and 10 when disabling.
            val targetRatioLimit = if (enable) MAX_DIGITAL_ZOOM_RATIO * OPTICAL_ZOOM_RATIO else OPTICAL_ZOOM_RATIO
            val videoInConfig = getVideoInConfig()
            // The return inside run leaves setDigitalZoom with -1 when the config or its active
            // scene's focus node cannot be read.
            val activeSceneFocus = videoInConfig?.let { getActiveSceneFocus(it) }
                ?: run {
                    Log.e(TAG, "setDigitalZoom failed: Unable to get active scene focus config.")
                    return -1
                }

            val sceneName = activeSceneFocus.first
            val focusConfig = activeSceneFocus.second
            // A missing ratioLimit is kept as null, so it never equals the target and a write
            // follows.
            val currentRatioLimit = if (focusConfig.has("ratioLimit")) {
                focusConfig.optInt("ratioLimit")
            } else {
                null
            }

            // An unchanged value returns early, skipping both the write and its read-back.
            if (currentRatioLimit == targetRatioLimit) {
                Log.d(TAG, "setDigitalZoom enable=$enable, ratioLimit=$targetRatioLimit, unchanged=true")
                return 0
            }

            // The whole focus node is resent with only ratioLimit changed.
            val jsonBody = buildDigitalZoomConfigRequest(sceneName, focusConfig, targetRatioLimit)
            val setConfigResult = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            if (!isSuccessfulResponse(setConfigResult)) {
                Log.e(TAG, "setDigitalZoom failed: setConfig rejected, enable=$enable, ratioLimit=$targetRatioLimit")
                return -1
            }

            // A second getConfig checks the same scene, because the setConfig reply alone is not
            // taken as proof. Any other read-back value gives -1.
            val verifiedConfig = getVideoInConfig()
            val verifiedRatioLimit = verifiedConfig?.let {
                getSceneRatioLimit(it, sceneName)
            }
            val success = verifiedRatioLimit == targetRatioLimit
            Log.d(
                TAG,
                "setDigitalZoom enable=$enable, targetRatioLimit=$targetRatioLimit, " +
                    "actualRatioLimit=$verifiedRatioLimit, success=$success"
            )
            if (success) 0 else -1
        } catch (e: Exception) {
            Log.e(TAG, "setDigitalZoom error: $e")
            -1
        }
    }

    private fun getVideoInConfig(): JSONObject? {
        val jsonBody = ConfigValue
            .replace("\${session}", camLoginSession)
            .replace("\${id}", camLoginId)
        val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
        // Null or empty replies, and replies without result true or a params object, give null. A
        // non-JSON reply throws to the caller.
        if (resultStr.isNullOrEmpty()) return null
        val response = JSONObject(resultStr)
        return if (response.optBoolean("result", false) && response.optJSONObject("params") != null) {
            response
        } else {
            null
        }
    }

    private fun getActiveSceneFocus(videoInConfig: JSONObject): Pair<String, JSONObject>? {
        val params = videoInConfig.optJSONObject("params") ?: return null
        // When params has no table, the scene name and scene nodes are looked up in params itself.
        val table = params.optJSONObject("table") ?: params
        // Unlike findSceneConfig, this looks in table before params and has no auto fallback. A
        // missing scene name, scene node or focus node gives null.
        val sceneName = table.optString("scene").takeIf { it.isNotBlank() }
            ?: params.optString("scene").takeIf { it.isNotBlank() }
            ?: return null
        val sceneConfig = table.optJSONObject(sceneName)
            ?: params.optJSONObject(sceneName)
            ?: return null
        val focusConfig = sceneConfig.optJSONObject("focus") ?: return null
        return sceneName to focusConfig
    }

    private fun getSceneRatioLimit(videoInConfig: JSONObject, sceneName: String): Int? {
        val params = videoInConfig.optJSONObject("params") ?: return null
        // Uses the same table-then-params lookup as getActiveSceneFocus, so the read-back matches
        // the node that was written.
        val table = params.optJSONObject("table") ?: params
        val sceneConfig = table.optJSONObject(sceneName)
            ?: params.optJSONObject(sceneName)
            ?: return null
        val focusConfig = sceneConfig.optJSONObject("focus") ?: return null
        return if (focusConfig.has("ratioLimit")) focusConfig.optInt("ratioLimit") else null
    }

    private fun buildDigitalZoomConfigRequest(
        sceneName: String,
        focusConfig: JSONObject,
        ratioLimit: Int,
    ): String {
        // Rebuilding from the string gives a separate object, so the focus node read from the
        // camera is not modified.
        val updatedFocus = JSONObject(focusConfig.toString())
            .put("ratioLimit", ratioLimit)
        // Only the one scene is sent, with scene set to its name and just the focus section under
        // it.
        val sceneTable = JSONObject()
            .put("scene", sceneName)
            .put(sceneName, JSONObject().put("focus", updatedFocus))

        // Session and id are sent as numbers here. Non-numeric text throws NumberFormatException,
        // which the caller's catch turns into -1.
        return JSONObject()
            .put("session", camLoginSession.toLong())
            .put("id", camLoginId.toInt())
            .put("call", JSONObject().put("service", "videoIn").put("method", "setConfig"))
            .put("params", JSONObject().put("channel", 0).put("table", sceneTable))
            .toString()
    }

    private fun isSuccessfulResponse(result: String?): Boolean {
        if (result.isNullOrEmpty()) return false
        // A reply that is not JSON throws; the callers catch it and return -1.
        return JSONObject(result).optBoolean("result", false)
    }

    /**
     * 控制放大镜显示：关闭时设置 zoomOsd.mode=close。
     *
     * 先读当前配置，只修改 zoomOsd.mode，避免清空其它 OSD 项。
     */
    fun setZoomOsd(enable: Boolean): Int {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return -1

        return try {
            val targetMode = if (enable) ZOOM_OSD_MODE_OPEN else ZOOM_OSD_MODE_CLOSE
            val ptzOsdConfig = getPtzOsdConfig()
            val params = ptzOsdConfig?.optJSONObject("params")
            val zoomOsdConfig = params?.optJSONObject("zoomOsd")
            // Without a params object or a zoomOsd node there is nothing to edit.
            if (params == null || zoomOsdConfig == null) {
                Log.e(TAG, "setZoomOsd failed: Unable to get zoom OSD config.")
                return -1
            }

            // An explicit enable of false is read as no zoom OSD support. A missing enable field
            // is allowed through.
            if (zoomOsdConfig.has("enable") && !zoomOsdConfig.optBoolean("enable", false)) {
                Log.e(TAG, "setZoomOsd failed: Zoom OSD is not supported by the device.")
                return -1
            }

            // Already at the target mode, so it returns 0 without writing.
            if (zoomOsdConfig.optString("mode") == targetMode) {
                Log.d(TAG, "setZoomOsd enable=$enable, mode=$targetMode, unchanged=true")
                return 0
            }

            // Copying through the string gives a separate object. The whole params object read
            // from the camera becomes the table that is sent back.
            val updatedTable = JSONObject(params.toString())
            updatedTable.optJSONObject("zoomOsd")?.put("mode", targetMode)

            val jsonBody = buildZoomOsdConfigRequest(updatedTable)
            val setConfigResult = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            if (!isSuccessfulResponse(setConfigResult)) {
                Log.e(TAG, "setZoomOsd failed: setPtzOsdConfig rejected, mode=$targetMode")
                return -1
            }

            // The mode is read back after the write, and only a match returns 0.
            val verifiedConfig = getPtzOsdConfig()
            val verifiedMode = verifiedConfig
                ?.optJSONObject("params")
                ?.optJSONObject("zoomOsd")
                ?.optString("mode")
            val success = verifiedMode == targetMode
            Log.d(TAG, "setZoomOsd enable=$enable, targetMode=$targetMode, actualMode=$verifiedMode, success=$success")
            if (success) 0 else -1
        } catch (e: Exception) {
            Log.e(TAG, "setZoomOsd error: $e")
            -1
        }
    }

    private fun getPtzOsdConfig(): JSONObject? {
        // Built as a JSONObject with numeric session and id. A reply counts only with result true
        // and a params object, and a non-JSON reply throws to setZoomOsd's catch.
        val jsonBody = JSONObject()
            .put("session", camLoginSession.toLong())
            .put("id", camLoginId.toInt())
            .put("call", JSONObject().put("service", "ptz").put("method", "getPtzOsdConfig"))
            .put("params", JSONObject().put("channel", 0).put("isHttpFunc", true))
            .toString()

        val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
        if (resultStr.isNullOrEmpty()) return null

        val response = JSONObject(resultStr)
        return if (response.optBoolean("result", false) && response.optJSONObject("params") != null) {
            response
        } else {
            null
        }
    }

    private fun buildZoomOsdConfigRequest(updatedTable: JSONObject): String {
        // Wraps the edited table with channel 0 and the same isHttpFunc flag as the read request.
        return JSONObject()
            .put("session", camLoginSession.toLong())
            .put("id", camLoginId.toInt())
            .put("call", JSONObject().put("service", "ptz").put("method", "setPtzOsdConfig"))
            .put(
                "params",
                JSONObject()
                    .put("channel", 0)
                    .put("isHttpFunc", true)
                    .put("table", updatedTable)
            )
            .toString()
    }
    /**
     * Returns 0 only when the camera accepts the request. It returns -1 otherwise, including when
     * no session exists or the current zoom cannot be read first.
     */
    fun setZoomAsPosition(enable: Boolean, position: Float): Int{
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return -1
        try {
            val currentZoomRation = getCurrentZoomRation()
            if (currentZoomRation == null || currentZoomRation <= 0) {
                Log.e(TAG, "setZoomAsPosition failed: Unable to get current zoom ratio.")
                return -1
            }
            // position goes in through Float.toString, so 10f is sent as 10.0; enable goes in as
            // true or false.
            val jsonBody = setZoomAsPosition
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)
                .replace("\${enable}", enable.toString())
                .replace("\${zoomRation}", position.toString())

            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            // A reply counts as success only when it is non-empty, free of the text error and
            // carries result true.
            val success = !resultStr.isNullOrEmpty() &&
                !resultStr.contains("error") &&
                JSONObject(resultStr).optBoolean("result", false)
            Log.d(TAG, "setZoomAsPosition enable=$enable, position=$position, success=$success")
            if (success) return 0
        } catch (e: Exception) {
            Log.e(TAG, "setZoomAsPosition error: $e")
            return -1
        }
        return -1
    }

    /**
     * Returns the raw zoomRation integer, or null when the reply is empty, contains error, or
     * lacks params or zoomRation. It does no login check, so each caller reaches ensureLoggedIn
     * first, and a non-JSON reply throws to them.
     */
    private fun getCurrentZoomRation(): Int? {
        val jsonBody = getZoomNumTemplate
            .replace("\${session}", camLoginSession)
            .replace("\${id}", camLoginId)

        val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
        if (resultStr.isNullOrEmpty() || resultStr.contains("error")) return null

        val jsonObj = JSONObject(resultStr)
        val paramNode = jsonObj.optJSONObject("params") ?: return null
        Log.d(TAG, "getCurrentZoomRation: " + resultStr)
        return if (paramNode.has("zoomRation")) paramNode.optInt("zoomRation") else null
    }
    /**
     * 设置变倍参数
     */
    fun zoom(value: Int) {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            // value is written unchanged as continuousZoomSpace.z; the reply is only logged.
            val jsonBody = mCommandZoom
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)
                .replace("\${Num}", "$value")

            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            Log.d(TAG, "testPtz: $resultStr")

        } catch (e: Exception) {
            Log.e(TAG, "getZoomNum error: $e")
        }
    }

    /**
     * 设置调焦参数
     */
    fun focus(value: Int) {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            // value is written unchanged as focusCtrl.focus; the reply is only logged.
            val jsonBody = mCommandFocus
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)
                .replace("\${Num}", "$value")

            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            Log.d(TAG, "testPtz: $resultStr")

        } catch (e: Exception) {
            Log.e(TAG, "getZoomNum error: $e")
        }
    }

    /**
     * Sends the setOneKeyFocus request once; the reply is only logged.
     */
    fun focusOnePushTrigger() {
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        try {
            val jsonBody = focusOnePushTriggerTemplate
                .replace("\${session}", camLoginSession)
                .replace("\${id}", camLoginId)
            val resultStr = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            Log.d(TAG, "focusOnePushTrigger: $resultStr")
        } catch (e: Exception) {
            Log.e(TAG, "focusOnePushTrigger error: $e")
        }
    }


    fun focusMode(isAuto: Boolean){
        ensureLoggedIn()
        if (camLoginSession.isEmpty()) return
        // The builders below take the freshly read config, so a failed read stops the call before
        // anything is sent.
        getCameraAllConfig()
        if(cameraConfigResponse == null){
            return
        }
        try {
            // Non-auto maps to semiautomatic. The roadway scene is built with
            // buildFocusModeSetConfigJson and the auto scene with buildFocusModeOnlySetConfigJson,
            // and they are posted in that order.
            val jsonBody = HyCameraConfigJsonBuilder.buildFocusModeSetConfigJson(
                response = cameraConfigResponse!!,
                session = camLoginSession.toLong(),
                channel = 0,
                sceneName = "roadway",
                loginId = camLoginId.toInt(),
                focusMode = if (isAuto) "auto" else "semiautomatic",
            )
            val jsonBodyRoad = HyCameraConfigJsonBuilder.buildFocusModeOnlySetConfigJson(
                response = cameraConfigResponse!!,
                session = camLoginSession.toLong(),
                channel = 0,
                sceneName = "auto",
                loginId = camLoginId.toInt(),
                focusMode = if (isAuto) "auto" else "semiautomatic",
            )
            Log.d(TAG, "focusMode: " + jsonBody + ",\n " + jsonBodyRoad)
            val resultStr1 = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBody)
            val resultStr2 = cctvUtils.postJsonViaHttpURLConnection(camUrl, jsonBodyRoad)
            Log.d(TAG, "focusMode: $resultStr1,,\n $resultStr2")

        } catch (e: Exception) {
            Log.e(TAG, "focusMode error: $e")
        }
    }

    /**
     * Logs in at most once per call. The first pass sends the login, then the loop polls the
     * session every 200 ms up to ten times, about two seconds in all. A successful login still
     * costs one 200 ms sleep. Only another thread's login, such as the heartbeat loop's, can fill
     * the session during the later waits.
     */
    private fun ensureLoggedIn() {
        var retry = 0
        while (camLoginSession.isEmpty() && retry < 10) {
            if (retry == 0) {
                loginCommand()
            }
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                break
            }
            retry += 1
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Only stops the heartbeat. The session fields are kept, so later calls reuse the stored
        // session without logging in.
        stopHeartThread()
    }

    companion object {
        /**
         * Encodes the UTF-8 bytes as Base64 without line breaks, so the result fits on one line
         * inside a JSON string. Null input gives null.
         */
        @JvmStatic
        fun encode(input: String?): String? {
            if (input == null) return null
            return Base64.encodeToString(input.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        }
    }

}
