// Stand-in for the device SDK's firmware upgrade and calibration calls, answered by the simulated devices of CctvUtil.
package com.alratia.cctvsdk

import java.io.File

class CctvFirmwareUtil private constructor() {
    companion object {
        private val instance = CctvFirmwareUtil()
        @JvmStatic
        fun getInstance() = instance
    }

    /** Reads the file in ten parts, reporting progress; 0 = done, -1 = no link, -3 = no file. */
    fun upgradeFirmware(path: String, target: Int, force: Boolean, callback: FirmwareUpgradeCallback): Int {
        val file = File(path)
        if (!file.isFile) return -3
        if (!CctvUtil.getInstance().linked(target != 0x14)) return -1
        val bytes = file.readBytes()
        for (part in 1..10) {
            callback.onProgress(part * 10, "${bytes.size * part / 10}/${bytes.size}")
        }
        return 0
    }

    fun setCrawlerPtzCalibration(mode: Int, pos: Int): Int = CctvUtil.getInstance().crawlerCommand {
        if (pos == 1) ptzRollAngle = 0f
        if (pos == 2) ptzPitchAngle = 0f
    }

    fun setLiftCraneCalibration(mode: Int, pos: Int): Int = CctvUtil.getInstance().crawlerCommand {
        if (pos == 1) craneHeight = 0
        if (pos == 2) craneHeightMax = craneHeight
    }

    fun setCableTorqueCalibration(value: Int, action: Int): Int = CctvUtil.getInstance().drumCommand {
        if (action == 1) DrumTorqueCalibrationNum = value else DrumLiftingAngle = 0f
    }
}
