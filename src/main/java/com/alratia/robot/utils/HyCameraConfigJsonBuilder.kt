/*
 * Builds the JSON text of a camera "videoIn" setConfig request from a previously read
 * CameraConfigResponse. Both public builders produce the same envelope: session, id, call, and
 * params holding the channel plus a table keyed by the scene name. They differ only in whether the
 * scene body carries imageEnhancement alongside focus. The private helpers turn each config
 * section into a JSONObject, taking values from the response's roadway section. They fall back to
 * fixed defaults when the response, a section or a field is null, and for strings also when blank.
 * The focus mode always comes from the caller, never from the response.
 */
package com.alratia.robot.utils

import com.alratia.cctvsdk.CameraConfigResponse
import com.alratia.cctvsdk.DenoiseConfig
import com.alratia.cctvsdk.EnableLevelConfig
import com.alratia.cctvsdk.EnableLevelModeConfig
import com.alratia.cctvsdk.FocusConfig
import com.alratia.cctvsdk.ImageEnhancementConfig
import com.alratia.cctvsdk.ImageStabilizationConfig
import org.json.JSONException
import org.json.JSONObject

object HyCameraConfigJsonBuilder {

    /**
     * 用 roadway 里的 focus / imageEnhancement 拼 setConfig 请求 JSON，
     * focus.mode 使用传入的 focusMode，缺失字段用默认值补上。
     */
    @Throws(JSONException::class)
    fun buildFocusModeSetConfigJson(
        response: CameraConfigResponse?,
        session: Long,
        channel: Int = 0,
        sceneName: String = "auto",
        loginId: Int = 2,
        focusMode: String
    ): String {
        val roadway = response?.roadway

        val root = JSONObject()
        root.put("session", session)
        root.put("id", loginId)

        root.put(
            "call",
            JSONObject()
                .put("service", "videoIn")
                .put("method", "setConfig")
        )

        val sceneBody = JSONObject()

        // The roadway values are written under whatever sceneName is given. With the default
        // "auto", the table becomes {"scene":"auto","auto":{...}}.
        sceneBody.put("focus", buildFocusJson(roadway?.focus, focusMode))
        sceneBody.put("imageEnhancement", buildImageEnhancementJson(roadway?.imageEnhancement))

        root.put(
            "params",
            JSONObject()
                .put("channel", channel)
                .put(
                    "table",
                    JSONObject()
                        .put("scene", sceneName)
                        .put(sceneName, sceneBody)
                )
        )

        return root.toString()
    }

    /**
     * 只下发 focus 部分的 setConfig 请求 JSON。
     */
    @Throws(JSONException::class)
    fun buildFocusModeOnlySetConfigJson(
        response: CameraConfigResponse?,
        session: Long,
        channel: Int = 0,
        sceneName: String = "auto",
        loginId: Int = 2,
        focusMode: String
    ): String {
        val roadway = response?.roadway

        val root = JSONObject()
        root.put("session", session)
        root.put("id", loginId)

        root.put(
            "call",
            JSONObject()
                .put("service", "videoIn")
                .put("method", "setConfig")
        )

        val sceneBody = JSONObject()

        // Unlike buildFocusModeSetConfigJson, the scene body holds only focus, so imageEnhancement
        // is left out of the request.
        sceneBody.put("focus", buildFocusJson(roadway?.focus, focusMode))

        root.put(
            "params",
            JSONObject()
                .put("channel", channel)
                .put(
                    "table",
                    JSONObject()
                        .put("scene", sceneName)
                        .put(sceneName, sceneBody)
                )
        )

        return root.toString()
    }

    @Throws(JSONException::class)
    private fun buildFocusJson(focus: FocusConfig?, focusMode: String): JSONObject {
        // The response's own focus mode is ignored and replaced by focusMode. Missing numbers
        // become 0, and missing or blank strings become "10cm" and "middle".
        return JSONObject()
            .put("initializeLens", focus?.initializeLens ?: 0)
            .put("minFocusLength", focus?.minFocusLength.takeIfNotEmpty("10cm"))
            .put("mode", focusMode)
            .put("ratioLimit", focus?.ratioLimit ?: 0)
            .put("ratioShow", focus?.ratioShow ?: 0)
            .put("sensitivity", focus?.sensitivity.takeIfNotEmpty("middle"))
    }

    @Throws(JSONException::class)
    private fun buildImageEnhancementJson(imageEnhancement: ImageEnhancementConfig?): JSONObject {
        return JSONObject()
            .put("dehaze", buildDehazeJson(imageEnhancement?.dehaze))
            .put("denoise", buildDenoiseJson(imageEnhancement?.denoise))
            .put("heatWave", buildHeatWaveJson(imageEnhancement?.heatWave))
            .put("imageStabilization", buildImageStabilizationJson(imageEnhancement?.imageStabilization))
    }

    @Throws(JSONException::class)
    private fun buildDehazeJson(dehaze: EnableLevelModeConfig?): JSONObject {
        return JSONObject()
            .put("enable", dehaze?.enable ?: false)
            .put("level", dehaze?.level ?: 0)
            .put("mode", dehaze?.mode.takeIfNotEmpty("close"))
    }

    @Throws(JSONException::class)
    private fun buildDenoiseJson(denoise: DenoiseConfig?): JSONObject {
        // Unlike dehaze and heatWave, enable defaults to true here. The nested normal and triDim
        // objects are written even when denoise is null, filled with their defaults.
        return JSONObject()
            .put("enable", denoise?.enable ?: true)
            .put("mode", denoise?.mode.takeIfNotEmpty("triDim"))
            .put(
                "normal",
                JSONObject()
                    .put("level", denoise?.normal?.level ?: 50)
            )
            .put(
                "triDim",
                JSONObject()
                    .put("spectralLevel", denoise?.triDim?.spectralLevel ?: 50)
                    .put("temporalLevel", denoise?.triDim?.temporalLevel ?: 10)
            )
    }

    @Throws(JSONException::class)
    private fun buildHeatWaveJson(heatWave: EnableLevelConfig?): JSONObject {
        return JSONObject()
            .put("enable", heatWave?.enable ?: false)
            .put("level", heatWave?.level ?: 50)
    }

    @Throws(JSONException::class)
    private fun buildImageStabilizationJson(imageStabilization: ImageStabilizationConfig?): JSONObject {
        // Falls back to levelVal 1 and mode 0 when the section or a field is null.
        return JSONObject()
            .put("levelVal", imageStabilization?.levelVal ?: 1)
            .put("mode", imageStabilization?.mode ?: 0)
    }

    // 为空或空白时返回默认值
    private fun String?.takeIfNotEmpty(defaultValue: String): String {
        // A whitespace-only value such as "  " also yields the default, not only null or "".
        return if (this.isNullOrBlank()) defaultValue else this
    }
}
