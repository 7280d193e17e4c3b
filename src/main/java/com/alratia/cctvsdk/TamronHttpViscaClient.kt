/*
 * Controls the camera with VISCA commands built as hex strings. Each is sent as a plain GET,
 * without an Authorization header, to the address in the current settings. Control commands return
 * a ViscaHttpResult saying whether a 2xx reply came and whether it starts like an error. Inquiries
 * go through inquire, which accepts only a reply starting 9050 and ending FF, and folds the low
 * nibbles of the data bytes into one integer. getCurrentZoomRatioInfo maps one zoom-position
 * inquiry to ratios. getCurrentCameraConfigRawState gathers eight inquiries into one snapshot.
 * init and release do nothing.
 */
package com.alratia.cctvsdk

/**
 * VISCA commands to the Tamron camera, each sent as hex over HTTP
 * (GET http://<camera>/cgi-bin/visca.cgi?cmd=<hex>); the body of the reply is the VISCA reply in hex.
 */
object TamronHttpViscaClient {
    private val httpHelper = HttpHelper()
    /**
     * Positions 0..0x4000 map linearly onto optical 1x..30x. Positions 0x4000..0x7AC0 map linearly
     * onto digital 1x..12x.
     */
    private const val OPTICAL_MAX_POSITION = 0x4000
    private const val DIGITAL_MAX_POSITION = 0x7AC0
    private const val OPTICAL_MAX_RATIO = 30.0
    private const val DIGITAL_MAX_RATIO = 12.0

    /**
     * success only means a 2xx reply arrived. hasViscaError is set separately, so a result can be
     * both successful and an error.
     */
    data class ViscaHttpResult(val success: Boolean, val resultHex: String, val hasViscaError: Boolean)

    data class ZoomRatioInfo(
        val positionHex: String,
        val opticalRatio: Double,
        val digitalRatio: Double,
        val totalRatio: Double
    )

    /** Raw inquiry values: modes and codes as the camera reports them. */
    data class CameraConfigRawState(
        val whiteBalanceMode: Int,
        val redGain: Int,
        val blueGain: Int,
        val aeMode: Int,
        val shutter: Int,
        val iris: Int,
        val gain: Int,
        val digitalZoom: Int
    )

    fun init() {}
    fun release() {}

    /**
     * hex1 keeps only the low nibble of speed. So zoomTele(5) sends 8101040725FF, and a speed of
     * 0x12 sends the same as 2.
     */
    fun zoomTele(speed: Int) = send("810104072${hex1(speed)}FF")
    fun zoomWide(speed: Int) = send("810104073${hex1(speed)}FF")
    fun zoomStop() = send("8101040700FF")
    fun focusFar(speed: Int) = send("810104082${hex1(speed)}FF")
    fun focusNear(speed: Int) = send("810104083${hex1(speed)}FF")
    fun focusStop() = send("8101040800FF")
    fun focusOnePushTrigger() = send("8101041801FF")
    fun focusAuto() = send("8101043802FF")
    fun focusManual() = send("8101043803FF")
    /**
     * nibbles spreads the 16-bit code over four bytes. For example, 0x1234 sends
     * 8101042801020304FF.
     */
    fun focusNearLimit(code: Int) = send("81010428${nibbles(code)}FF")
    fun whiteBalanceAuto() = send("8101043500FF")
    fun whiteBalanceManual() = send("8101043505FF")
    /**
     * takeLast(4) keeps only the two low nibbles, so 0x1FF sends the same 0F0F as 0xFF.
     */
    fun redGainDirect(code: Int) = send("810104430000${nibbles(code).takeLast(4)}FF")
    fun blueGainDirect(code: Int) = send("810104440000${nibbles(code).takeLast(4)}FF")
    fun aeFullAuto() = send("8101043900FF")
    fun aeManual() = send("8101043903FF")
    fun shutterDirect(code: Int) = send("8101044A0000${nibbles(code).takeLast(4)}FF")
    fun irisDirect(code: Int) = send("8101044B0000${nibbles(code).takeLast(4)}FF")
    fun gainDirect(code: Int) = send("8101044C0000${nibbles(code).takeLast(4)}FF")
    fun setDigitalZoom(enable: Boolean) = send(if (enable) "8101040602FF" else "8101040603FF")

    fun getCurrentZoomRatioInfo(): ZoomRatioInfo? {
        val position = inquire("81090447FF") ?: return null
        // Positions past 0x4000 are capped, so optical stays at 30. For example, 0x2000 gives 1 +
        // 29 * 0.5 = 15.5.
        val optical = 1 + (OPTICAL_MAX_RATIO - 1) * position.coerceAtMost(OPTICAL_MAX_POSITION) / OPTICAL_MAX_POSITION
        // For example, 0x5D60 lies halfway between 0x4000 and 0x7AC0. It gives digital 1 + 11 *
        // 0.5 = 6.5 and a total of 30 * 6.5 = 195.
        val digital = if (position <= OPTICAL_MAX_POSITION) 1.0 else
            1 + (DIGITAL_MAX_RATIO - 1) * (position - OPTICAL_MAX_POSITION) / (DIGITAL_MAX_POSITION - OPTICAL_MAX_POSITION)
        // positionHex is four upper-case digits, for example "2000".
        return ZoomRatioInfo("%04X".format(position), optical, digital, optical * digital)
    }

    /**
     * The eight inquiries run one after another in this order. The first one that fails returns
     * null and skips the rest.
     */
    fun getCurrentCameraConfigRawState(): CameraConfigRawState? = CameraConfigRawState(
        whiteBalanceMode = inquire("81090435FF") ?: return null,
        redGain = inquire("81090443FF") ?: return null,
        blueGain = inquire("81090444FF") ?: return null,
        aeMode = inquire("81090439FF") ?: return null,
        shutter = inquire("8109044AFF") ?: return null,
        iris = inquire("8109044BFF") ?: return null,
        gain = inquire("8109044CFF") ?: return null,
        digitalZoom = inquire("81090406FF") ?: return null
    )

    private fun send(commandHex: String): ViscaHttpResult {
        // The hex goes into the query as it is. The reply is trimmed and upper-cased so the prefix
        // and suffix checks also match lower-case replies.
        val reply = httpHelper.sendRequest("http://${cameraConfig().cameraIp}/cgi-bin/visca.cgi?cmd=$commandHex", emptyMap())
            ?.trim()?.uppercase()
        // A VISCA error reply is 90 6y ...
        return ViscaHttpResult(reply != null, reply.orEmpty(), reply?.startsWith("906") == true)
    }

    /** The value of an inquiry reply 90 50 .. FF, its low nibbles joined. */
    private fun inquire(commandHex: String): Int? {
        val result = send(commandHex)
        // Rejects no reply at all, replies not starting 9050, and replies not ending FF.
        if (!result.success || !result.resultHex.startsWith("9050") || !result.resultHex.endsWith("FF")) return null
        // Drops the four-character head and the FF tail. For example, 905001020304FF leaves
        // 01020304.
        val data = result.resultHex.substring(4, result.resultHex.length - 2)
        // Each two-character chunk is read as hex and contributes only its low nibble, so 01020304
        // folds to 0x1234. An empty data part gives 0.
        return data.chunked(2).fold(0) { acc, byte -> (acc shl 4) or (byte.toInt(16) and 0x0F) }
    }

    /**
     * Gives exactly one hex digit, for example 11 gives B.
     */
    private fun hex1(value: Int) = "%X".format(value and 0x0F)

    /** 0xABCD as 0A 0B 0C 0D. */
    private fun nibbles(value: Int) = "%04X".format(value and 0xFFFF).map { "0$it" }.joinToString("")
}
