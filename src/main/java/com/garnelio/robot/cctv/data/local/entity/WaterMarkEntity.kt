/*
 * Stores watermark settings as a Room row keyed by a string: text or bitmap content, position,
 * margins, styling and an enabled flag. The extension below maps a row into the player's
 * WatermarkUi for drawing.
 */
package com.garnelio.robot.cctv.data.local.entity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.util.Size
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garnelio.robot.pipecrawler.player.WatermarkLayout
import com.garnelio.robot.pipecrawler.player.WatermarkUi

/***
 * 水印参数
 *
 */
@Entity(tableName = "water_marks")
data class WaterMarkEntity(
    @PrimaryKey
    val key: String,
    val lable: String = "",
    val text :String = "",
    val bmp: Bitmap? = null,
    val point: PointF = PointF(),
    val gravity: Int? = null,
    val top: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val textSize: Float = 24f,
    val textColor: Int = Color.WHITE,
    val background: Int = Color.TRANSPARENT,
    val enabled: Boolean = true,
    val bmpSize : Size ? = null
)

/**
 * A non-null dynamicText overrides the stored text, and bitmap width and height pass as null when
 * bmpSize is null. Only the key "up_direction" selects UP_DIRECTION; every other key gets DEFAULT.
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
