package com.garnelio.robot.pipecrawler.player

/**
 * How a text watermark is drawn: a plain label, or the upward arrow of the "up_direction" mark.
 */
enum class WatermarkLayout {
    DEFAULT,
    UP_DIRECTION,
}
