/*
 * Converts an x/y input into an angle in degrees and one of eight direction codes, both set in
 * init and overriding any values passed in; helpers classify the code and scale each axis to
 * 0..255.
 */
package com.garnelio.robot.cctv.data.model

import kotlin.math.roundToInt

data class GenericEvent(
    val x: Float = 0f,
    val y: Float = 0f,
    var action: Int = 0,
    var angle: Float = 0f
) {

    init {
        angle = if (x == 0f && y == 0f) {
            0f
        } else {
            // atan2 returns -180..180; adding 360 then taking modulo folds it into 0..360, so
            // (0,-1) gives 270 and action 2.
            val rawDegrees = Math.toDegrees(Math.atan2(y.toDouble(), x.toDouble())).toFloat()
            (rawDegrees + 360) % 360
        }

        // Map the angle to one of eight direction sectors
        if (x != 0f || y != 0f) {
            action = when (angle) {
                in 345f..360f, in 0f..15f -> 4
                in 15f..75f -> 5
                in 75f..105f -> 1
                in 105f..165f -> 6
                in 165f..195f -> 3
                in 195f..255f -> 8
                in 255f..285f -> 2
                in 285f..345f -> 7
                else -> 0
            }
        }else{
            action= 0
        }
    }

    fun isHorizontal(): Boolean = action == 3 || action == 4
    fun isVertical(): Boolean = action == 1 || action == 2
    /**
     * Maps -1..1 onto 0..256, so x=1 gives 256, which is clamped to 255.
     */
    fun xToValue(): Int = ((x + 1) * 128).roundToInt().coerceIn(0, 255)
    fun yToValue(): Int = ((y + 1) * 128).roundToInt().coerceIn(0, 255)

}
