package com.garnelio.robot.pipecrawler.player

/**
 * One corner of the direction watermark's arrow, relative to the arrow's top-left.
 */
internal data class DirectionWatermarkPoint(
    val x: Float,
    val y: Float,
)
