/*
 * Firmware modules with integer targets; declaration order sets scan sorting.
 */
package com.garnelio.robot.cctv.data.local

enum class FirmwareModule(val target: Int) {
    CRAWLER(0),
    PTZ(3),
    CABLE(0x14)
}
