/*
 * Holds eight integer key states, each defaulting to 1, and reports whether any of them differs
 * from -1.
 */
package com.garnelio.robot.cctv.data.model

data class KeyGpioData(
    val zoomAdd: Int = 1,// 变倍加
    val zoomSub: Int = 1,// 变倍减
    val lightingPlus: Int = 1,// 照明加
    val lightingRed: Int = 1,// 照明减
    val ptzUp: Int = 1,// 方向上
    val ptzDown: Int = 1,// 方向下
    val cruised: Int = 1,
    val fulled: Int = 1,
) {
    fun isValid(): Boolean {
        // Returns false only when all eight fields equal -1, so the default instance, with every
        // field 1, counts as valid.
        return zoomAdd != -1 || zoomSub != -1
                || lightingPlus != -1 || lightingRed != -1
                || ptzUp != -1 || ptzDown != -1
                || cruised != -1 || fulled != -1
    }
}
