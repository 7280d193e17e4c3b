package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Maps a watermark layer key to the string resource of its label. Unknown
 * keys fall back to the first custom label.
 */
fun watermarkLabelRes(key: String): Int = when (key) {
    "inspection" -> R.string.watermark_label_inspection_name
    "speed" -> R.string.watermark_label_speed
    "date" -> R.string.watermark_label_date_time
    "distance" -> R.string.watermark_label_distance
    "logo" -> R.string.watermark_label_logo
    "custom1" -> R.string.watermark_label_custom_1
    "custom2" -> R.string.watermark_label_custom_2
    "pan_tilt_angles" -> R.string.watermark_label_pan_tilt_angles
    "up_direction" -> R.string.watermark_label_up_direction
    else -> R.string.watermark_label_custom_1
}

fun watermarkDistanceText(
    absDistance: String,
    relDistance: String,
    unit: String,
    both: Boolean
) = if (both) {
    // The format takes absolute value, unit, relative value, unit in that order, so the unit is
    // passed twice.
    GarnelioApp.instance.getString(
        R.string.watermark_distance_both,
        absDistance, unit, relDistance, unit
    )
} else {
    GarnelioApp.instance.getString(
        R.string.watermark_distance_relative,
        relDistance, unit
    )
}

fun watermarkPanTiltText(pan: String, tilt: String): String =
    GarnelioApp.instance.getString(R.string.watermark_pan_tilt, pan, tilt)

/**
 * Converts [angle] (degrees) to a 12-hour clock position, wrapping 0–360°.
 * One full turn is one full 12-hour clock face; the conversion rounds to the
 * nearest 15-minute tick (48 positions per face) so the clock always lands on
 * a :00, :15, :30, or :45 mark, and formats the result as "HH:MM".
 * Non-finite angles yield "12:00".
 */
fun watermarkClockPosition(angle: Float): String {
    if (angle.isNaN() || angle.isInfinite()) return "12:00"
    // Kotlin % keeps the sign of the dividend, so -30° gives -30, then 330 after adding 360.
    val totalDegrees = ((angle % 360f) + 360f) % 360f
    // Each quarter hour is 360 / 48 = 7.5°. For 100°, 13.33 rounds to 13, which is 195 minutes, or
    // 03:15. 359° rounds to 48 and wraps to 0, which is 12:00.
    val quarterTurns = (totalDegrees / DEGREES_PER_QUARTER_HOUR).roundToInt() % QUARTERS_PER_CLOCK
    val totalMinutes = quarterTurns * MINUTES_PER_QUARTER
    var hours = (totalMinutes / 60) % 12
    // Hour 0 is shown as 12, as on a clock face.
    if (hours == 0) hours = 12
    val minutes = totalMinutes % 60
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", hours, minutes)
}

private const val DEGREES_PER_QUARTER_HOUR = 7.5f
private const val MINUTES_PER_QUARTER = 15
private const val QUARTERS_PER_CLOCK = 48
