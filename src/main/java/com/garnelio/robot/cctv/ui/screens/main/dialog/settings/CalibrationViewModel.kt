package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private const val CRANE_STOP = 0
private const val PTZ_SPEED = 1.0f
private const val PTZ_SPEED_MAX100_MIN = 0
private const val PTZ_SPEED_MAX100_MAX = 100
private const val CALIB_POS_NONE = 0
private const val CALIB_MODE_OFF = 0
private const val CALIB_MODE_ON = 1
private val ZOOM_POLL_INTERVAL = 500.toDuration(DurationUnit.MILLISECONDS)

/**
 * Maps a calibration result code to a localized message: 0 is success, negatives are known errors,
 * and both -5 and 255 mean unsupported. Any other code is shown by its number.
 */
internal fun calibrationResultMessage(code: Int): String = when (code) {
    -1 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_disconnected)
    -2 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_not_init)
    -3 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_invalid)
    -4 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_busy)
    -5, 255 -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_unsupported)
    0 -> GarnelioApp.getInstance().resources.getString(R.string.calib_result_success)
    else -> GarnelioApp.getInstance().resources.getString(R.string.calib_err_unknown, code)
}
