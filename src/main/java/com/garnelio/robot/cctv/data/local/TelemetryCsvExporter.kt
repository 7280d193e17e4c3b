package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * 遥测采样 -> CSV 文件导出器。
 * 把对应 `mediaId` 的所有采样点写到视频旁边的 `xxx.csv`（同名同级目录）。
 *
 * ### CSV 列定义
 *
 * ```
 * offsetMs,distanceMm,pitchDeg,rollDeg,wallClockMs
 * ```
 *
 * - `offsetMs`       毫秒偏移
 * - `distanceMm`     线缆距离 mm
 * - `pitchDeg`       机身 pitch 角度
 * - `rollDeg`        机身 roll 角度
 * - `wallClockMs`    采样时的墙钟时间（毫秒）
 *
 * ### 行为约束
 * - 采样为 0 行时**不写文件**，返回 null；
 * - 写入用 [BufferedWriter] 包裹 [FileOutputStream]，UTF-8；
 * - 写失败 **不抛异常**，记 WARN 后返 null。
 */
class TelemetryCsvExporter(
    private val dao: GarnelioDao,
) {

    /**
     * 把 [mediaId] 的全部采样导出成 csv 文件，与 [videoPath] 同名同级目录，扩展名换成 `.csv`。
     *
     * @return 成功写入的 csv file；路径为空 / 采样为 0 行 / 无父目录 / 文件写失败均返 null
     */
    suspend fun exportForMedia(mediaId: Long, videoPath: String): File? {
        if (videoPath.isBlank()) return null

        // first() takes one snapshot of the samples instead of collecting updates.
        val rows = dao.getTelemetrySamplesByMedia(mediaId).first()
        if (rows.isEmpty()) {
            LogPlus.w("TelemetryCsvExporter: mediaId=$mediaId 无采样，跳过导出")
            return null
        }

        val csvFile = csvFileFor(videoPath) ?: return null
        // Any exception from mkdirs or writing becomes null after a warning; use closes the writer
        // either way.
        val error = runCatching {
            csvFile.parentFile?.let { if (it.exists().not()) it.mkdirs() }
            BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8)).use { w ->
                w.write(HEADER)
                w.newLine()
                rows.forEach { w.append(it.toCsvRow()).append('\n') }
            }
        }.exceptionOrNull()

        if (error != null) {
            LogPlus.w("TelemetryCsvExporter: 写入失败 ${csvFile.absolutePath} : ${error.message}")
            return null
        }
        LogPlus.w("TelemetryCsvExporter: 导出 ${rows.size} 行 -> ${csvFile.absolutePath}")
        return csvFile
    }

    private fun csvFileFor(videoPath: String): File? {
        val video = File(videoPath)
        // Strips only the last extension: "a.b.mp4" gives "a.b"; a name with no dot is kept whole.
        val baseName = video.name.substringBeforeLast('.', video.name)
        // A bare file name has no parent directory, so no CSV is written.
        val dir = video.parentFile ?: return null
        return File(dir, "$baseName.csv")
    }

    /**
     * Locale.US keeps '.' as the decimal mark so commas stay field separators; 1234.56 mm prints
     * as 1234.6, pitch 3.14159 as 3.14.
     */
    private fun TelemetrySampleEntity.toCsvRow(): String =
        String.format(
            Locale.US,
            "%d,%.1f,%.2f,%.2f,%d",
            offsetMs,
            cableDistanceMm,
            pitchDeg,
            rollDeg,
            wallClockMs,
        )

    companion object {
        private const val HEADER = "offsetMs,distanceMm,pitchDeg,rollDeg,wallClockMs"
    }
}
