/*
 * Room type converters that turn points, bitmaps, sizes, string maps and float arrays into strings
 * or byte arrays for storage, and turn those back into values. Each type has a "from" method that
 * writes and a "to" method that reads. The readers treat null or empty input as a default instead
 * of failing: PointF(), null, an empty map or an empty array.
 */
package com.garnelio.robot.cctv.data.local.converter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Size
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class CrawlerConverters {
    // PointF <-> String
    @TypeConverter
    fun fromPoint(point: PointF): String = "${point.x},${point.y}"
    /**
     * "1.5,2.0" splits into two parts and gives PointF(1.5, 2.0), while any other number of parts
     * gives PointF() at the origin.
     */
    @TypeConverter
    fun toPoint(pointStr: String): PointF = pointStr.split(",").let {
        if (it.size == 2) PointF(it[0].toFloat(), it[1].toFloat()) else PointF()
    }

    // Bitmap <-> ByteArray(BLOB)
    @TypeConverter
    fun fromBitmap(bmp: Bitmap?): ByteArray? {
        if (bmp == null) return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 is not used and the stored bytes reproduce
        // the pixels exactly.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    @TypeConverter
    fun toBitmap(bytes: ByteArray?): Bitmap? {
        // An empty array returns null without calling the decoder.
        if (bytes == null || bytes.isEmpty()) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    // Size <-> String
    @TypeConverter
    fun fromSize(size: Size): String = size.toString()

    /**
     * Reads the "WxH" text that Size.toString writes, so "640x480" gives Size(640, 480); text that
     * doesn't split into two parts gives null.
     */
    @TypeConverter
    fun toSize(sizeStr: String): Size? = sizeStr.split("x").let {
        if (it.size == 2) Size(it[0].toInt(), it[1].toInt()) else null
    }

    @TypeConverter
    fun fromStringMap(map: Map<String, String>?): String {
        // A null map and an empty map are both stored as "", and toStringMap reads that back as an
        // empty map, so null does not come back as null.
        return if (map.isNullOrEmpty()) "" else Gson().toJson(map)
    }

    @TypeConverter
    fun toStringMap(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        // Malformed JSON, and JSON that parses to null, both give an empty map.
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            Gson().fromJson(json, type) ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // FloatArray <-> ByteArray
    @TypeConverter
    fun fromFloatArray(arr: FloatArray?): ByteArray? {
        if (arr == null) return null
        // Each float takes 4 bytes in ByteBuffer's default big-endian order, so 3 floats become 12
        // bytes; the float view writes through to the buffer's backing array.
        val buffer = ByteBuffer.allocate(arr.size * 4)
        buffer.asFloatBuffer().put(arr)
        return buffer.array()
    }

    @TypeConverter
    fun toFloatArray(bytes: ByteArray?): FloatArray {
        if (bytes == null || bytes.isEmpty()) return FloatArray(0)
        val buffer = ByteBuffer.wrap(bytes).asFloatBuffer()
        // remaining() is bytes.size / 4, so 10 bytes give 2 floats and the last 2 bytes are
        // dropped.
        val arr = FloatArray(buffer.remaining())
        buffer.get(arr)
        return arr
    }
}
