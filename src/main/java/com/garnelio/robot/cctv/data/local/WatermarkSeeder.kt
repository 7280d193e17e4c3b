/*
 * Adds any built-in watermark whose key is not yet stored. It reads the current keys, builds
 * entities for the missing definitions, loads drawables through the app instance, and hands them
 * to the DAO in one call.
 */
package com.garnelio.robot.cctv.data.local

import android.graphics.PointF
import android.util.Size

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.blankj.utilcode.util.TimeUtils
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.pipecrawler.base.GarnelioApp

import kotlinx.coroutines.flow.first

object WatermarkSeeder {
    suspend fun seedMissingDefaults(dBao: GarnelioDao) {
        // Takes only the first emission, the stored snapshot at call time, rather than collecting
        // later updates.
        val existingKeys = dBao.getAllWaterMarks()
            .first()
            .map { it.key }
            .toSet()
        val nowString = TimeUtils.getNowString()
        val missingDefaults = missingWatermarkDefaults(existingKeys, defaultWatermarkDefinitions(nowString))
        // When nothing is missing, no resources are loaded and no insert runs.
        if (missingDefaults.isEmpty()) return

        // A null resource id or a drawable that cannot be loaded leaves both bmp and bmpSize null.
        val waterMarks = missingDefaults.map { definition ->
            val bitmap = definition.bitmapResId?.let { resId ->
                ContextCompat
                    .getDrawable(GarnelioApp.instance, resId)
                    ?.toBitmap()
            }

            WaterMarkEntity(
                key = definition.key,
                lable = definition.label,
                text = definition.text,
                bmp = bitmap,
                point = PointF(definition.xPercent, definition.yPercent),
                textSize = definition.textSize,
                textColor = definition.textColor,
                background = definition.background,
                enabled = definition.enabled,
                bmpSize = bitmap?.let { img -> Size(img.width, img.height) },
            )
        }

        dBao.insertDefaultsIfMissing(waterMarks)
    }
}
