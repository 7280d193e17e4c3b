/*
 * Builds a Compose outline for a rounded card with a rectangular tab, called the handle, sticking
 * out of one side. The card body fills whatever the handle's depth leaves of the given size.
 * createOutline turns the Dp measures into pixels and picks one builder by position. That builder
 * traces a single lineTo/arcTo contour into a new Path and ends where it started, and
 * createOutline then closes the path and wraps it as Outline.Generic. The handle slides along its
 * side by handleOffsetPercent of the free length, and each corner where the body meets the handle
 * gets a concave fillet of arcRadius when there is room for one.
 */
package com.garnelio.robot.cctv.ui.shapes

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * handleWidth is the handle's length along its side and handleHeight is how far it sticks out. For
 * Left and Right the handle's length runs vertically and its depth horizontally. cornerRadius
 * rounds every convex corner, on both the card and the handle, and arcRadius sizes only the
 * concave fillets between them. The shape keeps no state beyond these values, so one instance can
 * serve any number of layouts.
 */
class HandleCardShape(
    private val handleWidth: Dp,
    private val handleHeight: Dp,
    private val handleOffsetPercent: Float,
    private val cornerRadius: Dp,
    private val arcRadius: Dp = 10.dp,
    private val position: HandlePosition = HandlePosition.Bottom,
) : Shape {
    /**
     * Density turns each Dp into pixels for this layout, so the same shape gives a correct outline
     * on any screen. All geometry below is in pixels of the given size, with the origin at the
     * top-left.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val handleWidthPx = with(density) { handleWidth.toPx() }
        val handleHeightPx = with(density) { handleHeight.toPx() }
        val cornerRadiusPx = with(density) { cornerRadius.toPx() }
        val arcRadiusPx = with(density) { arcRadius.toPx() }
        // A new Path is made on every call, so outlines from different sizes never share or
        // accumulate segments.
        val path = Path()

        // Each builder only appends to the path and returns with the current point back at its own
        // starting point.
        when (position) {
            HandlePosition.Bottom -> drawBottomPath(path, size, handleWidthPx, handleHeightPx, cornerRadiusPx, arcRadiusPx)
            HandlePosition.Top -> drawTopPath(path, size, handleWidthPx, handleHeightPx, cornerRadiusPx, arcRadiusPx)
            HandlePosition.Left -> drawLeftPath(path, size, handleWidthPx, handleHeightPx, cornerRadiusPx, arcRadiusPx)
            HandlePosition.Right -> drawRightPath(path, size, handleWidthPx, handleHeightPx, cornerRadiusPx, arcRadiusPx)
        }

        // The builders already end on their start point, so close only marks the contour closed
        // for filling, clipping and borders.
        path.close()
        return Outline.Generic(path)
    }

    /**
     * The handle hangs from the bottom edge across x handleLeft..handleRight, and the body fills y
     * 0..handleTop. The path runs clockwise on screen: it starts at (r, 0), crosses the top, goes
     * down the right side and around the handle, then returns up the left side.
     */
    private fun drawBottomPath(
        path: Path,
        size: Size,
        handleWidthPx: Float,
        handleHeightPx: Float,
        cornerRadiusPx: Float,
        arcRadiusPx: Float,
    ) {
        val width = size.width
        val height = size.height
        // Only the space not taken by the handle is spread by the percent. For example, width 300,
        // handleWidth 100 and offset 0.5 give maxHandleLeft 200, handleLeft 100 and handleRight
        // 200. An offset below 0 or above 1 is clamped to the ends.
        val maxHandleLeft = width - handleWidthPx
        val handleLeft = (maxHandleLeft * handleOffsetPercent.coerceIn(0f, 1f))
        val handleRight = handleLeft + handleWidthPx
        // handleTop is the y of the body's bottom edge. For example, height 120 and handleHeight
        // 20 put the body's bottom at y 100.
        val handleTop = height - handleHeightPx
        val handleBottom = height

        // Start top-left corner (after arc)
        path.moveTo(cornerRadiusPx, 0f)
        
        // Top horizontal line and top-right arc
        path.lineTo(width - cornerRadiusPx, 0f)
        // arcTo angles start at the positive x axis and grow clockwise on screen, because y points
        // down. Start 270 is the top of the oval, (width - r, 0), and a +90 sweep ends at (width,
        // r). With forceMoveTo false, each arc joins the current point with a straight line
        // instead of starting a new contour.
        path.arcTo(
            rect = Rect(
                left = width - 2 * cornerRadiusPx,
                top = 0f,
                right = width,
                bottom = 2 * cornerRadiusPx,
            ),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        
        // Right side and bottom-right arc (stops above handle)
        if (handleRight >= width - 1f) {
            // The handle counts as flush with the right edge when it reaches within 1px of it,
            // which leaves room for float rounding: offset 1 gives handleRight = width exactly. In
            // that case the right side runs the full height, and one corner rounds both the card
            // and the handle.
            path.lineTo(width, height - cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = height - 2 * cornerRadiusPx,
                    right = width,
                    bottom = height,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        } else {
            // Otherwise the body's right side stops one radius above handleTop, and its
            // bottom-right corner turns in along the line y = handleTop.
            path.lineTo(width, handleTop - cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = handleTop - 2 * cornerRadiusPx,
                    right = width,
                    bottom = handleTop,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // A fillet is drawn only if the gap between the handle and the right edge can hold it.
            // For example, width 300, handleRight 295 and arcRadius 10px leave a gap of 5, which
            // is under 10, so arcRight is 0 and the join is a sharp corner.
            val arcRight = if (width - handleRight < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleRight + arcRight, handleTop)
            if (arcRight > 0) {
                // This is the concave fillet. It starts at 270, the point (handleRight + a,
                // handleTop), and the negative sweep runs counterclockwise to 180, the point
                // (handleRight, handleTop + a), bending the outline inward.
                path.arcTo(
                    rect = Rect(
                        left = handleRight,
                        top = handleTop,
                        right = handleRight + 2 * arcRight,
                        bottom = handleTop + 2 * arcRight,
                    ),
                    startAngleDegrees = 270f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // This goes down the handle's right side to its rounded bottom-right corner, which
            // ends at (handleRight - r, height).
            path.lineTo(handleRight, handleBottom - cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = handleRight - 2 * cornerRadiusPx,
                    top = handleBottom - 2 * cornerRadiusPx,
                    right = handleRight,
                    bottom = handleBottom,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        }
        
        // Handle bottom edge (from right to left)
        path.lineTo(handleLeft + cornerRadiusPx, handleBottom)
        
        // Handle bottom-left arc
        if (handleLeft <= 1f) {
            // The handle is flush left (handleLeft ≤ 1, for example offset 0). A single arc then
            // rounds the shared bottom-left corner, and the left side climbs straight to the top
            // corner.
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = height - 2 * cornerRadiusPx,
                    right = 2 * cornerRadiusPx,
                    bottom = height,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            path.lineTo(0f, cornerRadiusPx)
        } else {
            // This is the handle's own bottom-left corner, from (handleLeft + r, height) to
            // (handleLeft, height - r).
            path.arcTo(
                rect = Rect(
                    left = handleLeft,
                    top = handleBottom - 2 * cornerRadiusPx,
                    right = handleLeft + 2 * cornerRadiusPx,
                    bottom = handleBottom,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // This mirrors arcRight. The free gap on the left is handleLeft itself, so with
            // handleLeft 8 and arcRadius 10 the fillet is dropped.
            val arcLeft = if (handleLeft < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleLeft, handleTop + arcLeft)
            if (arcLeft > 0) {
                // This fillet starts at angle 0, the point (handleLeft, handleTop + a), and sweeps
                // -90 to (handleLeft - a, handleTop), curving into the body's bottom edge.
                path.arcTo(
                    rect = Rect(
                        left = handleLeft - 2 * arcLeft,
                        top = handleTop,
                        right = handleLeft,
                        bottom = handleTop + 2 * arcLeft,
                    ),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // The body's bottom edge runs left to its bottom-left corner, which sits on y =
            // handleTop rather than on the full height.
            path.lineTo(cornerRadiusPx, handleTop)
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = handleTop - 2 * cornerRadiusPx,
                    right = 2 * cornerRadiusPx,
                    bottom = handleTop,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The left side runs up to (0, r), where the shared closing arc turns it back to the
            // starting point (r, 0).
            path.lineTo(0f, cornerRadiusPx)
        }
        
        // Left side and top-left arc (closing)
        path.arcTo(
            rect = Rect(
                left = 0f,
                top = 0f,
                right = 2 * cornerRadiusPx,
                bottom = 2 * cornerRadiusPx,
            ),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
    }

    /**
     * This is the vertical mirror of drawBottomPath. The handle occupies y 0..handleHeight, and
     * the body fills handleBottom..height. The trace starts at (r, height) and moves right, up and
     * left, so it runs counterclockwise on screen. That is why the convex arcs sweep -90 here
     * while the fillets sweep +90.
     */
    private fun drawTopPath(
        path: Path,
        size: Size,
        handleWidthPx: Float,
        handleHeightPx: Float,
        cornerRadiusPx: Float,
        arcRadiusPx: Float,
    ) {
        val width = size.width
        val height = size.height
        val maxHandleLeft = width - handleWidthPx
        val handleLeft = (maxHandleLeft * handleOffsetPercent.coerceIn(0f, 1f))
        val handleRight = handleLeft + handleWidthPx
        // Here handleBottom is the body's top edge. For example, handleHeight 20 puts the body's
        // top at y 20, and the handle's top stays at y 0.
        val handleBottom = handleHeightPx
        val handleTop = 0f

        // Start bottom-left corner (after arc)
        path.moveTo(cornerRadiusPx, height)
        
        // Bottom horizontal line and bottom-right arc
        path.lineTo(width - cornerRadiusPx, height)
        // Start 90 is the bottom of the oval, (width - r, height). A -90 sweep rises to (width,
        // height - r).
        path.arcTo(
            rect = Rect(
                left = width - 2 * cornerRadiusPx,
                top = height - 2 * cornerRadiusPx,
                right = width,
                bottom = height,
            ),
            startAngleDegrees = 90f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
        
        // Right side and top-right arc (stops below handle)
        if (handleRight >= width - 1f) {
            // The handle is flush right within 1px, so the right side runs up to the real
            // top-right corner, which is shared with the handle.
            path.lineTo(width, cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = 0f,
                    right = width,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
        } else {
            // The body's right side stops one radius below handleBottom. Its corner then turns
            // left along y = handleBottom.
            path.lineTo(width, handleBottom + cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = handleBottom,
                    right = width,
                    bottom = handleBottom + 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
            // The gap to the right edge decides whether the fillet fits, exactly as in the bottom
            // variant.
            val arcRight = if (width - handleRight < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleRight + arcRight, handleBottom)
            if (arcRight > 0) {
                // This fillet goes from 90, the point (handleRight + a, handleBottom), through +90
                // to 180, the point (handleRight, handleBottom - a). A positive sweep bends inward
                // here because the trace direction is mirrored.
                path.arcTo(
                    rect = Rect(
                        left = handleRight,
                        top = handleBottom - 2 * arcRight,
                        right = handleRight + 2 * arcRight,
                        bottom = handleBottom,
                    ),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false,
                )
            }
            // This climbs the handle's right side to y = r, then rounds its top-right corner into
            // the top edge at y = 0.
            path.lineTo(handleRight, cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = handleRight - 2 * cornerRadiusPx,
                    top = 0f,
                    right = handleRight,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
        }
        
        // Handle top edge (from right to left)
        path.lineTo(handleLeft + cornerRadiusPx, handleTop)
        
        // Handle top-left arc
        if (handleLeft <= 1f) {
            // Flush left: one arc from (r, 0) to (0, r) rounds the shared corner, and the left
            // side then drops to the bottom corner.
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = 0f,
                    right = 2 * cornerRadiusPx,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
            path.lineTo(0f, height - cornerRadiusPx)
        } else {
            // The handle's top-left corner. Because handleTop is 0, a bottom of 2r equals
            // handleTop + 2r.
            path.arcTo(
                rect = Rect(
                    left = handleLeft,
                    top = handleTop,
                    right = handleLeft + 2 * cornerRadiusPx,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
            // The gap to the left edge is handleLeft itself. A gap smaller than arcRadius gives a
            // square join.
            val arcLeft = if (handleLeft < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleLeft, handleBottom - arcLeft)
            if (arcLeft > 0) {
                // Starts at 0, the point (handleLeft, handleBottom - a), and sweeps +90 to
                // (handleLeft - a, handleBottom).
                path.arcTo(
                    rect = Rect(
                        left = handleLeft - 2 * arcLeft,
                        top = handleBottom - 2 * arcLeft,
                        right = handleLeft,
                        bottom = handleBottom,
                    ),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false,
                )
            }
            // The body's top-left corner lies below the handle, on y = handleBottom.
            path.lineTo(cornerRadiusPx, handleBottom)
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = handleBottom,
                    right = 2 * cornerRadiusPx,
                    bottom = handleBottom + 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = -90f,
                forceMoveTo = false,
            )
            // The left side drops to (0, height - r), where the closing arc returns to the start
            // point (r, height).
            path.lineTo(0f, height - cornerRadiusPx)
        }
        
        // Left side and bottom-left arc (closing)
        path.arcTo(
            rect = Rect(
                left = 0f,
                top = height - 2 * cornerRadiusPx,
                right = 2 * cornerRadiusPx,
                bottom = height,
            ),
            startAngleDegrees = 180f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
    }

    /**
     * The handle sits on the left edge and runs vertically. handleWidth is its length along y,
     * handleHeight is its depth along x, and the body fills x handleRight..width. The trace starts
     * at (width, r), goes down the right side and left along the bottom, climbs the handle's left
     * edge, and returns across the top.
     */
    private fun drawLeftPath(
        path: Path,
        size: Size,
        handleWidthPx: Float,
        handleHeightPx: Float,
        cornerRadiusPx: Float,
        arcRadiusPx: Float,
    ) {
        val width = size.width
        val height = size.height
        // The percent slides the handle down the height. For example, height 200, handleWidth 80
        // and offset 0.25 give maxHandleTop 120, handleTop 30 and handleBottom 110.
        val maxHandleTop = height - handleWidthPx
        val handleTop = (maxHandleTop * handleOffsetPercent.coerceIn(0f, 1f))
        val handleBottom = handleTop + handleWidthPx
        val handleRight = handleHeightPx

        // Start top-right corner (after arc)
        path.moveTo(width, cornerRadiusPx)
        
        // Right side and bottom-right arc
        path.lineTo(width, height - cornerRadiusPx)
        path.arcTo(
            rect = Rect(
                left = width - 2 * cornerRadiusPx,
                top = height - 2 * cornerRadiusPx,
                right = width,
                bottom = height,
            ),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        
        // Bottom horizontal line and bottom-left arc (stops at handle)
        if (handleBottom >= height - 1f) {
            // Flush bottom. The point (handleRight + r, height) lies on the same bottom edge as
            // (r, height), so the two lines form one straight run into the shared bottom-left
            // corner.
            path.lineTo(handleRight + cornerRadiusPx, height)
            path.lineTo(cornerRadiusPx, height)
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = height - 2 * cornerRadiusPx,
                    right = 2 * cornerRadiusPx,
                    bottom = height,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        } else {
            // Otherwise the body's bottom-left corner sits at x = handleRight, and it ends at
            // (handleRight, height - r).
            path.lineTo(handleRight + cornerRadiusPx, height)
            path.arcTo(
                rect = Rect(
                    left = handleRight,
                    top = height - 2 * cornerRadiusPx,
                    right = handleRight + 2 * cornerRadiusPx,
                    bottom = height,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The gap below the handle is height - handleBottom. With height 200 and handleBottom
            // 110 that gap is 90, which is not under 10, so a 10px fillet is drawn.
            val arcBottom = if (height - handleBottom < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleRight, handleBottom + arcBottom)
            if (arcBottom > 0) {
                // Starts at 0, the point (handleRight, handleBottom + a), and sweeps -90 to
                // (handleRight - a, handleBottom), which runs along the handle's bottom edge.
                path.arcTo(
                    rect = Rect(
                        left = handleRight - 2 * arcBottom,
                        top = handleBottom,
                        right = handleRight,
                        bottom = handleBottom + 2 * arcBottom,
                    ),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // The handle's bottom-left corner, from (r, handleBottom) to (0, handleBottom - r).
            path.lineTo(cornerRadiusPx, handleBottom)
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = handleBottom - 2 * cornerRadiusPx,
                    right = 2 * cornerRadiusPx,
                    bottom = handleBottom,
                ),
                startAngleDegrees = 90f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        }
        
        // Handle left edge (from bottom to top)
        path.lineTo(0f, handleTop + cornerRadiusPx)
        
        // Handle top-left arc
        if (handleTop <= 1f) {
            // Flush top: handleTop ≤ 1, so the previous line ended about at (0, r). The card's own
            // top-left arc then rounds the handle as well, and the top edge runs across to the
            // right corner.
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = 0f,
                    right = 2 * cornerRadiusPx,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            path.lineTo(width - cornerRadiusPx, 0f)
        } else {
            // The handle's top-left corner, from (0, handleTop + r) to (r, handleTop).
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = handleTop,
                    right = 2 * cornerRadiusPx,
                    bottom = handleTop + 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The gap above the handle is handleTop itself. With handleTop 30 and arcRadius 10 the
            // fillet is drawn.
            val arcTop = if (handleTop < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleRight - arcTop, handleTop)
            if (arcTop > 0) {
                // Starts at 90, the point (handleRight - a, handleTop), and sweeps -90 to 0, the
                // point (handleRight, handleTop - a).
                path.arcTo(
                    rect = Rect(
                        left = handleRight - 2 * arcTop,
                        top = handleTop - 2 * arcTop,
                        right = handleRight,
                        bottom = handleTop,
                    ),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // The body's top-left corner sits at x = handleRight. It rises to y = r, then rounds
            // into the top edge at (handleRight + r, 0).
            path.lineTo(handleRight, cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = handleRight,
                    top = 0f,
                    right = handleRight + 2 * cornerRadiusPx,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The top edge runs to (width - r, 0), where the closing arc returns to the start
            // point (width, r).
            path.lineTo(width - cornerRadiusPx, 0f)
        }
        
        // Top side and top-right arc (closing)
        path.arcTo(
            rect = Rect(
                left = width - 2 * cornerRadiusPx,
                top = 0f,
                right = width,
                bottom = 2 * cornerRadiusPx,
            ),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
    }

    /**
     * This is the horizontal mirror of drawLeftPath. The handle protrudes from the right edge over
     * x handleLeft..width, and the body fills 0..handleLeft. The trace starts at (0, height - r),
     * climbs the left side, crosses the top, descends the handle's right edge and comes back along
     * the bottom.
     */
    private fun drawRightPath(
        path: Path,
        size: Size,
        handleWidthPx: Float,
        handleHeightPx: Float,
        cornerRadiusPx: Float,
        arcRadiusPx: Float,
    ) {
        val width = size.width
        val height = size.height
        val maxHandleTop = height - handleWidthPx
        val handleTop = (maxHandleTop * handleOffsetPercent.coerceIn(0f, 1f))
        val handleBottom = handleTop + handleWidthPx
        // handleLeft is the body's right edge. For example, width 300 and handleHeight 24 put it
        // at x 276.
        val handleLeft = width - handleHeightPx

        // Start bottom-left corner (after arc)
        path.moveTo(0f, height - cornerRadiusPx)
        
        // Left side and top-left arc
        path.lineTo(0f, cornerRadiusPx)
        path.arcTo(
            rect = Rect(
                left = 0f,
                top = 0f,
                right = 2 * cornerRadiusPx,
                bottom = 2 * cornerRadiusPx,
            ),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        
        // Top horizontal line and top-right arc (stops at handle)
        if (handleTop <= 1f) {
            // Flush top within 1px: the top edge runs to the real top-right corner, which is
            // shared with the handle.
            path.lineTo(width - cornerRadiusPx, 0f)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = 0f,
                    right = width,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        } else {
            // The body's top edge stops one radius before handleLeft. Its top-right corner then
            // turns down along x = handleLeft.
            path.lineTo(handleLeft - cornerRadiusPx, 0f)
            path.arcTo(
                rect = Rect(
                    left = handleLeft - 2 * cornerRadiusPx,
                    top = 0f,
                    right = handleLeft,
                    bottom = 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The space above the handle is handleTop. If it is smaller than arcRadius, no fillet
            // is drawn and the join stays square.
            val arcTop = if (handleTop < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleLeft, handleTop - arcTop)
            if (arcTop > 0) {
                // Starts at 180, the point (handleLeft, handleTop - a), and sweeps -90 to 90, the
                // point (handleLeft + a, handleTop), curving onto the handle's top edge.
                path.arcTo(
                    rect = Rect(
                        left = handleLeft,
                        top = handleTop - 2 * arcTop,
                        right = handleLeft + 2 * arcTop,
                        bottom = handleTop,
                    ),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // The handle's top edge ends in its rounded top-right corner at (width, handleTop +
            // r).
            path.lineTo(width - cornerRadiusPx, handleTop)
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = handleTop,
                    right = width,
                    bottom = handleTop + 2 * cornerRadiusPx,
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
        }
        
        // Handle right edge (from top to bottom)
        path.lineTo(width, handleBottom - cornerRadiusPx)
        
        // Handle bottom-right arc
        if (handleBottom >= height - 1f) {
            // Flush bottom (handleBottom ≥ height - 1): the card's bottom-right corner also rounds
            // the handle, and the bottom edge then runs to the closing arc.
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = height - 2 * cornerRadiusPx,
                    right = width,
                    bottom = height,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            path.lineTo(cornerRadiusPx, height)
        } else {
            // The handle's bottom-right corner, from (width, handleBottom - r) to (width - r,
            // handleBottom).
            path.arcTo(
                rect = Rect(
                    left = width - 2 * cornerRadiusPx,
                    top = handleBottom - 2 * cornerRadiusPx,
                    right = width,
                    bottom = handleBottom,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The space below the handle is height - handleBottom, and it is checked against
            // arcRadius just as the space above is.
            val arcBottom = if (height - handleBottom < arcRadiusPx) 0f else arcRadiusPx
            path.lineTo(handleLeft + arcBottom, handleBottom)
            if (arcBottom > 0) {
                // Starts at 270, the point (handleLeft + a, handleBottom), and sweeps -90 to 180,
                // the point (handleLeft, handleBottom + a).
                path.arcTo(
                    rect = Rect(
                        left = handleLeft,
                        top = handleBottom,
                        right = handleLeft + 2 * arcBottom,
                        bottom = handleBottom + 2 * arcBottom,
                    ),
                    startAngleDegrees = 270f,
                    sweepAngleDegrees = -90f,
                    forceMoveTo = false,
                )
            }
            // The body's bottom-right corner sits at x = handleLeft. It ends at (handleLeft - r,
            // height).
            path.lineTo(handleLeft, height - cornerRadiusPx)
            path.arcTo(
                rect = Rect(
                    left = handleLeft - 2 * cornerRadiusPx,
                    top = height - 2 * cornerRadiusPx,
                    right = handleLeft,
                    bottom = height,
                ),
                startAngleDegrees = 0f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The bottom edge runs to (r, height), where the closing arc returns to the start
            // point (0, height - r).
            path.lineTo(cornerRadiusPx, height)
        }
        
        // Bottom side and bottom-left arc (closing)
        path.arcTo(
            rect = Rect(
                left = 0f,
                top = height - 2 * cornerRadiusPx,
                right = 2 * cornerRadiusPx,
                bottom = height,
            ),
            startAngleDegrees = 90f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
    }
}
