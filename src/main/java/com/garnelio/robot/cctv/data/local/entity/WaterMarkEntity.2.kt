package com.garnelio.robot.cctv.data.local.entity

import com.garnelio.robot.pipecrawler.player.WatermarkLayout
import com.garnelio.robot.pipecrawler.player.WatermarkUi

/**
 * A non-null dynamicText replaces the stored text; only the key "up_direction" gets the
 * UP_DIRECTION layout.
 */
fun WaterMarkEntity.toWatermarkUi(dynamicText: String? = null): WatermarkUi {
    return WatermarkUi(
        this.key,
        dynamicText ?: this.text,
        this.bmp,
        this.point.x,
        this.point.y,
        this.textColor,
        this.textSize,
        this.background,
        this.bmpSize?.width,
        this.bmpSize?.height,
        if (this.key == "up_direction") WatermarkLayout.UP_DIRECTION else WatermarkLayout.DEFAULT
    )
}
