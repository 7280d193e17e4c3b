/*
 * Draws a dial with Compose. Twelve fixed ticks sit around the outside. Inside a frame turned by
 * rotationDegrees are a gray ring, eight short bars and a white dot whose position along the
 * frame's vertical axis follows value. Every length is a fraction of the side length, taken from a
 * 113-unit design, so the drawing scales with size. A preview at the end shows it on black.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// ──────────────────────────────────────────────
// 1. AdjustableCircleView (Compose 版)
// ──────────────────────────────────────────────
@Composable
fun AdjustableCircleView(
    modifier: Modifier = Modifier,
    value: Float = 0f,              // -1.0 ~ +1.0
    size: Dp = 113.dp,
    rotationDegrees: Float = 0f
) {
    Canvas(modifier = modifier.size(size)) {
        // s is the side in pixels. For example, 113.dp at density 1 gives s = 113, strokeWidth 3,
        // circleRadius 45 and tickGap 6.
        val s = size.toPx()
        val center = Offset(s / 2f, s / 2f)
        val strokeWidth = s * 0.026548672f          // 3.0 / 113.0
        val circleRadius = s * 0.39823008f           // 45.0 / 113.0
        val tickGap = 0.053097345f * s               // 6.0 / 113.0

        // ── 12개 짧은 선분 (바깥쪽 장식) ──
        val innerRadius = circleRadius + 2 * tickGap
        // With s = 113, innerRadius is 45 + 12 = 57 and outerRadius is 63, so each tick is 6 px
        // long.
        val outerRadius = innerRadius + tickGap
        // The ticks are drawn before the rotate block, so they stay put whatever rotationDegrees
        // is.
        for (i in 0 until 12) {
            // -90° = 12시, 30° 간격으로 회전
            val angle = Math.toRadians((i * 30.0) - 90.0)
            // Each end point is center plus radius times (cos, sin). Canvas y grows downward, so a
            // positive sine lies below the center.
            val startX = center.x + innerRadius * cos(angle).toFloat()
            val startY = center.y + innerRadius * sin(angle).toFloat()
            val endX = center.x + outerRadius * cos(angle).toFloat()
            val endY = center.y + outerRadius * sin(angle).toFloat()

            drawLine(
                color = Color(0xFF68727A),        // 회색
                start = Offset(startX, startY),
                end = Offset(endX, endY),
                strokeWidth = 1.5f * strokeWidth,
                cap = StrokeCap.Round
            )
        }

        // ── 회전 적용 ──
        rotate(rotationDegrees, center) {

            // ── 1. 외곽 원 (회색 테두리) ──
            drawCircle(
                color = Color(0xFF68727A),
                radius = circleRadius,
                center = center,
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round
                )
            )

            // ── 2. 내부 바코드 모양 (8개 가로선) ──
            val barcodeSpacing = s * 0.088495575f    // 10.0 / 113.0
            // Starting 3.5 spacings above center makes bar j = 7 land 3.5 spacings below, so the
            // eight bars are centered. With s = 113 they span y = 21.5 to 91.5.
            val startOffset = center.y - barcodeSpacing * 3.5f
            for (j in 0 until 8) {
                val yPos = startOffset + barcodeSpacing * j
                // halfLen is 4 px at s = 113, so each bar is 8 px wide about the center.
                val halfLen = s * 0.03539823f         // 4.0 / 113.0

                drawLine(
                    color = Color(0xFF68727A),
                    start = Offset(center.x - halfLen, yPos),
                    end = Offset(center.x + halfLen, yPos),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }

            // ── 3. 조절 가능한 흰색 원 (현재 값에 따라 위치 변동) ──
            val circleRadius2 = s * 0.07079646f       // 8.0 / 113.0
            // value = -1.0 → 중심-circleRadius, +1.0 → 중심+circleRadius
            val circleY = center.y + value.coerceIn(-1f, 1f) * circleRadius

            // The dot moves along the rotated vertical axis. With s = 113 and value 0.5, circleY =
            // 56.5 + 0.5 × 45 = 79. With value −1 the dot sits on the top of the ring.
            drawCircle(
                color = Color.White,
                radius = circleRadius2,
                center = Offset(center.x, circleY)
            )
        }
    }
}

// ── Preview (선택) ──
@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun PreviewAdjustableCircleView() {
    // The 45° turn tilts the ring, bars and dot but not the outer ticks.
    AdjustableCircleView(
        modifier = Modifier.background(Color.Black),
        value = 0f,             // 중립
        rotationDegrees = 45f   // 회전 연출 예시
    )
}
