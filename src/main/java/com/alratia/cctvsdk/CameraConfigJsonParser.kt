/*
 * Turns a camera configuration JSON reply into a CameraConfigResponse and its tree of nested
 * config objects. parse wraps parseOrThrow and turns any failure into null. parseOrThrow reads id,
 * session and result from the root, then finds scene and roadway under "params" or "params.table".
 * Each roadway section is mapped by its own private extension, and every leaf value goes through
 * the safe* helpers. Those helpers turn missing or JSON-null keys into "", 0, 0L or false, while
 * an absent sub-object becomes a null field. No state is kept between calls.
 */
package com.alratia.cctvsdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CameraConfigJsonParser {

    /**
     * Any exception from parseOrThrow, including malformed JSON, yields null, so callers cannot
     * tell a parse failure from a failure anywhere else in the parse.
     */
    fun parse(json: String): CameraConfigResponse? = runCatching {
        parseOrThrow(json)
    }.getOrNull()

    @Throws(JSONException::class)
    fun parseOrThrow(json: String): CameraConfigResponse {
        // Malformed text or a top-level array fails here with JSONException; everything after this
        // uses opt lookups and the safe* helpers.
        val root = JSONObject(json)
        // When "params" is missing, the result still carries the root id, session and result, with
        // scene "" and roadway null.
        val params = root.optJSONObject("params")
        val table = params?.optJSONObject("table")
        // "roadway" and "scene" may sit directly under "params" or inside "params.table"
        val roadway = params?.optJSONObject("roadway") ?: table?.optJSONObject("roadway")
        // An empty scene under params counts as missing: {"scene":"","table":{"scene":"day"}}
        // gives "day". Roadway has no such check, so an empty roadway object under params still
        // wins over one in table.
        val scene = params?.safeString("scene")?.takeIf { it.isNotEmpty() } ?: table?.safeString("scene")

        // scene can be null when neither location has it, so orEmpty keeps the field non-null.
        return CameraConfigResponse(
            id = root.safeInt("id"),
            session = root.safeLong("session"),
            result = root.safeBoolean("result"),
            scene = scene.orEmpty(),
            roadway = roadway?.toRoadwayConfig()
        )
    }

    /**
     * A section that is absent or not a JSON object leaves its field null; the small sections are
     * built inline rather than in their own helper.
     */
    private fun JSONObject.toRoadwayConfig(): RoadwayConfig {
        return RoadwayConfig(
            dayAndNight = optJSONObject("dayAndNight")?.toDayAndNightConfig(),
            exposure = optJSONObject("exposure")?.toExposureConfig(),
            focus = optJSONObject("focus")?.toFocusConfig(),
            imageEnhancement = optJSONObject("imageEnhancement")?.toImageEnhancementConfig(),
            lightRegulation = optJSONObject("lightRegulation")?.toLightRegulationConfig(),
            localOut = optJSONObject("localOut")?.let { LocalOutConfig(type = it.safeString("type")) },
            mirror = optJSONObject("mirror")?.let {
                // mirror and rotate have the same enable/mode shape and both map to
                // SwitchModeConfig.
                SwitchModeConfig(enable = it.safeBoolean("enable"), mode = it.safeString("mode"))
            },
            palAndNtsc = optJSONObject("palAndNtsc")?.let {
                PalAndNtscConfig(
                    captureMode = it.safeString("captureMode"),
                    enable = it.safeBoolean("enable"),
                    mode = it.safeString("mode")
                )
            },
            rotate = optJSONObject("rotate")?.let {
                SwitchModeConfig(enable = it.safeBoolean("enable"), mode = it.safeString("mode"))
            },
            shadingCorrection = optJSONObject("shadingCorrection")?.let {
                ShadingCorrectionConfig(
                    correctionLevel = it.safeInt("correctionLevel"),
                    mode = it.safeString("mode")
                )
            },
            videoColor = optJSONObject("videoColor")?.toVideoColorConfig(),
            videoCorrection = optJSONObject("videoCorrection")?.toVideoCorrectionConfig(),
            whiteBalance = optJSONObject("whiteBalance")?.toWhiteBalanceConfig()
        )
    }

    /**
     * auto and photosensitive both carry a single "sensitivity" number and share
     * SensitivityConfig.
     */
    private fun JSONObject.toDayAndNightConfig(): DayAndNightConfig {
        val mode = safeString("mode")
        val autoSensitivity = optJSONObject("auto")?.let {
            SensitivityConfig(sensitivity = it.safeInt("sensitivity"))
        }
        val photosensitive = optJSONObject("photosensitive")?.let {
            SensitivityConfig(sensitivity = it.safeInt("sensitivity"))
        }
        // A timing object without "beginTime" gives a null begin time, not 00:00:00.
        val timing = optJSONObject("timing")?.let {
            TimingConfig(
                beginTime = it.optJSONObject("beginTime")?.toTimeConfig(),
                endTime = it.optJSONObject("endTime")?.toTimeConfig()
            )
        }
        val smartIR = optJSONObject("smartIR")?.let {
            SmartIRConfig(
                enable = it.safeBoolean("enable"),
                mode = it.safeString("mode"),
                manual = it.optJSONObject("manual")?.let { manual ->
                    SmartIRManualConfig(distanceLevel = manual.safeInt("distanceLevel"))
                }
            )
        }
        val alarm = optJSONObject("alarm")?.let {
            AlarmConfig(actionType = it.safeString("actionType"))
        }

        return DayAndNightConfig(
            alarm = alarm,
            auto = autoSensitivity,
            mode = mode,
            photosensitive = photosensitive,
            smartIR = smartIR,
            timing = timing
        )
    }

    /**
     * Missing parts default to 0, so {"hour":6} becomes 6:00:00.
     */
    private fun JSONObject.toTimeConfig(): TimeConfig {
        return TimeConfig(
            hour = safeInt("hour"),
            min = safeInt("min"),
            second = safeInt("second")
        )
    }

    /**
     * Gain and iris values are read as numbers, but the shutter values are read as strings, so a
     * numeric shutter of 100 becomes "100".
     */
    private fun JSONObject.toExposureConfig(): ExposureConfig {
        return ExposureConfig(
            gain = safeInt("gain"),
            gainLimit = safeInt("gainLimit"),
            iris = safeInt("iris"),
            irisMax = safeInt("irisMax"),
            irisMin = safeInt("irisMin"),
            lowLightLimit = optJSONObject("lowLightLimit")?.let {
                LowLightLimitConfig(level = it.safeInt("level"), mode = it.safeString("mode"))
            },
            mode = safeString("mode"),
            shutter = safeString("shutter"),
            shutterMax = safeString("shutterMax"),
            shutterMin = safeString("shutterMin")
        )
    }

    /**
     * The field types are mixed: initializeLens and the ratio values are read as numbers, and the
     * rest as strings.
     */
    private fun JSONObject.toFocusConfig(): FocusConfig {
        return FocusConfig(
            alg = safeString("alg"),
            initializeLens = safeInt("initializeLens"),
            minFocusLength = safeString("minFocusLength"),
            mode = safeString("mode"),
            ratioLimit = safeInt("ratioLimit"),
            ratioShow = safeInt("ratioShow"),
            sensitivity = safeString("sensitivity")
        )
    }

    private fun JSONObject.toImageEnhancementConfig(): ImageEnhancementConfig {
        return ImageEnhancementConfig(
            dehaze = optJSONObject("dehaze")?.let {
                EnableLevelModeConfig(
                    enable = it.safeBoolean("enable"),
                    level = it.safeInt("level"),
                    mode = it.safeString("mode")
                )
            },
            denoise = optJSONObject("denoise")?.let {
                // The normal and triDim level blocks are optional on their own, so either one can
                // be null while enable and mode are still set.
                DenoiseConfig(
                    enable = it.safeBoolean("enable"),
                    mode = it.safeString("mode"),
                    normal = it.optJSONObject("normal")?.let { normal ->
                        LevelConfig(level = normal.safeInt("level"))
                    },
                    triDim = it.optJSONObject("triDim")?.let { triDim ->
                        TriDimConfig(
                            spectralLevel = triDim.safeInt("spectralLevel"),
                            temporalLevel = triDim.safeInt("temporalLevel")
                        )
                    }
                )
            },
            heatWave = optJSONObject("heatWave")?.let {
                EnableLevelConfig(enable = it.safeBoolean("enable"), level = it.safeInt("level"))
            },
            imageStabilization = optJSONObject("imageStabilization")?.let {
                // Unlike the other sections, mode is read as an Int here, so a non-numeric mode
                // string becomes 0.
                ImageStabilizationConfig(
                    levelVal = it.safeInt("levelVal"),
                    mode = it.safeInt("mode")
                )
            }
        )
    }

    private fun JSONObject.toLightRegulationConfig(): LightRegulationConfig {
        return LightRegulationConfig(
            backlight = optJSONObject("backlight")?.let {
                // A custom object without "rect" gives an empty rect list rather than a null
                // custom config.
                BacklightConfig(
                    enable = it.safeBoolean("enable"),
                    mode = it.safeString("mode"),
                    custom = it.optJSONObject("custom")?.let { custom ->
                        BacklightCustomConfig(rect = custom.optJSONArray("rect").toIntList())
                    }
                )
            },
            hlc = optJSONObject("hlc")?.let {
                EnableLevelConfig(enable = it.safeBoolean("enable"), level = it.safeInt("level"))
            },
            industrialStrobe = optJSONObject("industrialStrobe")?.let {
                IndustrialStrobeConfig(mode = it.safeString("mode"))
            },
            lightLevel = safeInt("lightLevel"),
            wideDynamic = optJSONObject("wideDynamic")?.let {
                LevelModeConfig(level = it.safeInt("level"), mode = it.safeString("mode"))
            }
        )
    }

    private fun JSONObject.toVideoColorConfig(): VideoColorConfig {
        return VideoColorConfig(
            brightness = safeInt("brightness"),
            contrast = safeInt("contrast"),
            hue = safeInt("hue"),
            saturation = safeInt("saturation"),
            sharpness = safeInt("sharpness")
        )
    }

    private fun JSONObject.toVideoCorrectionConfig(): VideoCorrectionConfig {
        return VideoCorrectionConfig(
            ldcPixel = optJSONObject("LDCpixel")?.let {
                EnableLevelConfig(enable = it.safeBoolean("enable"), level = it.safeInt("level"))
            },
            deadpixel = optJSONObject("deadpixel")?.let {
                EnableLevelConfig(enable = it.safeBoolean("enable"), level = it.safeInt("level"))
            },
            gamma = safeInt("gamma")
        )
    }

    private fun JSONObject.toWhiteBalanceConfig(): WhiteBalanceConfig {
        return WhiteBalanceConfig(
            mode = safeString("mode"),
            custom = optJSONObject("custom")?.let {
                // A custom object without "rgb" gives an empty list.
                WhiteBalanceCustomConfig(rgb = it.optJSONArray("rgb").toIntList())
            }
        )
    }

    /**
     * The has/isNull check makes both a missing key and a JSON null give ""; any other value goes
     * through optString, so a number such as 5 becomes "5".
     */
    private fun JSONObject.safeString(key: String): String {
        return if (has(key) && !isNull(key)) optString(key) else ""
    }

    private fun JSONObject.safeInt(key: String): Int {
        // Missing, null or non-numeric values give 0; optInt also accepts numeric strings and
        // truncates decimals, so "12" gives 12 and 3.7 gives 3.
        return if (has(key) && !isNull(key)) optInt(key, 0) else 0
    }

    private fun JSONObject.safeLong(key: String): Long {
        return if (has(key) && !isNull(key)) optLong(key, 0L) else 0L
    }

    /**
     * Missing, null or non-boolean values give false.
     */
    private fun JSONObject.safeBoolean(key: String): Boolean {
        return if (has(key) && !isNull(key)) optBoolean(key, false) else false
    }

    /**
     * A null array gives an empty list, and each non-numeric element becomes 0 so the length and
     * positions are kept: [255,"x",10] gives [255,0,10].
     */
    private fun JSONArray?.toIntList(): List<Int> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                add(optInt(index, 0))
            }
        }
    }
}
