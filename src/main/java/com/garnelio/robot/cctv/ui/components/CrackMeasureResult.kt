package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.geometry.Offset

import java.util.Locale

/**
 * 두 점을 연결한 후 길이를 mm 단위로 계산한 결과.
 * @param valueMm 길이값(mm)
 */
data class CrackMeasureResult(
    val start: Offset,
    val end: Offset,
    val valueMm: Float,
    val firstPointIndex: Int,
    val secondPointIndex: Int = firstPointIndex + 1
) {
    /**
     * Locale.US always gives a '.' decimal separator. For example, 3.456 becomes "3.46mm".
     */
    val text: String
        get() = String.format(Locale.US, "%.2fmm", valueMm)
}
