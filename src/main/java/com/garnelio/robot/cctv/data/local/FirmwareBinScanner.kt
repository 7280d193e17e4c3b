/*
 * Finds offline firmware packages on external storage and returns them as FirmwareBin records.
 * scan gets candidate roots from collectRoots, then for each existing root walks its hint
 * subdirectories first and the root itself last through scanDir. scanDir fills one shared map
 * keyed by path, so a file reached twice is kept once. classify picks each file's module and
 * extractVersion its version; files with no module are dropped, and the result is sorted by module
 * order, then newest first.
 */
package com.garnelio.robot.cctv.data.local

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按有限深度扫描外部存储，收集文件名以 `-upgrade.bin` 结尾的固件包。
 *
 * 扫描根目录来自 [StorageManager.getStorageVolumes] / [Context.getExternalFilesDirs] /
 * [Environment.getExternalStorageDirectory]，并优先扫描几个常见子目录。
 */
object FirmwareBinScanner {

    private const val TAG = "FirmwareBinScanner"
    private const val BIN_SUFFIX = "-upgrade.bin"
    private const val MAX_DEPTH = 3

    /**
     * 常见"下载/升级"目录名，作为扫描起点的优先目标。
     */
    private val SUB_DIR_HINTS = listOf(
        "Update", "update", "upgrade", "Upgrade",
        "firmware", "Firmware", "Download", "download"
    )

    /**
     * Runs on the IO dispatcher because it lists directories and reads file metadata; the
     * lowercase file name is the last tie-break in the sort.
     */
    suspend fun scan(): List<FirmwareBin> = withContext(Dispatchers.IO) {
        val roots = collectRoots(GarnelioApp.instance)
        LogPlus.w("$TAG 扫描根目录: $roots")
        val results = LinkedHashMap<String, FirmwareBin>() // key = canonicalPath（失败时用 absolutePath），避免重复
        // toSet drops roots that several sources reported alike.
        for (root in roots.toSet()) {
            val dir = File(root)
            if (!dir.exists() || !dir.isDirectory) continue
            // 优先扫描常见命名子目录，再补一遍根目录本身
            val priority = SUB_DIR_HINTS.map { File(dir, it) }
                .filter { it.exists() && it.isDirectory }
            // The root walk revisits the hint subdirectories, and the key check discards those
            // repeats; a hint directory itself is searched one level deeper than the root walk
            // reaches inside it.
            val orderedDirs = priority + dir
            for (d in orderedDirs) {
                scanDir(d, results)
            }
        }
        results.values.sortedWith(
            compareBy<FirmwareBin> { it.module.ordinal }
                .thenByDescending { it.lastModified }
                .thenBy { it.fileName.lowercase(Locale.ROOT) }
        )
    }

    /**
     * Breadth-first walk from depth 0; a subdirectory is queued only while depth < MAX_DEPTH, so
     * files are read at most three levels below dir.
     */
    private fun scanDir(dir: File, out: LinkedHashMap<String, FirmwareBin>) {
        val queue = ArrayDeque<Pair<File, Int>>()
        queue.add(dir to 0)
        while (queue.isNotEmpty()) {
            val (current, depth) = queue.removeFirst()
            // An unreadable directory yields null or throws, and is skipped without ending the
            // walk.
            val children = runCatching { current.listFiles() }.getOrNull() ?: continue
            for (child in children) {
                if (child.isFile) {
                    if (!child.name.endsWith(BIN_SUFFIX, ignoreCase = true)) continue
                    val module = classify(child.name) ?: continue
                    // Falls back to the absolute path if canonicalisation fails; aliases of one
                    // file collapse into the first entry seen.
                    val key = runCatching { child.canonicalPath }.getOrDefault(child.absolutePath)
                    if (out.containsKey(key)) continue
                    out[key] = FirmwareBin(
                        path = child.absolutePath,
                        fileName = child.name,
                        module = module,
                        version = extractVersion(child.name),
                        lastModified = child.lastModified()
                    )
                } else if (child.isDirectory && depth < MAX_DEPTH) {
                    // 跳过明显无关的系统目录
                    val n = child.name.lowercase(Locale.ROOT)
                    // The name is lowercased first, so Android, DATA and similar spellings are
                    // skipped at any depth.
                    if (n == "android" || n == "data" || n == "obb" ||
                        n == "lost+found" || n == "proc" ||
                        n == "sys" || n == "dev"
                    ) continue
                    queue.add(child to (depth + 1))
                }
            }
        }
    }

    /** 按文件名中的关键字推断固件模块，尽量宽松匹配 */
    private fun classify(name: String): FirmwareModule? {
        val lower = name.uppercase(Locale.ROOT)
        // Branches are tested in order, so CRAWLER-CAM-1.0-upgrade.bin becomes CRAWLER, not PTZ.
        return when {
            lower.contains("CRAWLER") || lower.contains("CRC") -> FirmwareModule.CRAWLER
            lower.contains("CABLE") || lower.contains("DRUM") || lower.contains("DRC") -> FirmwareModule.CABLE
            lower.contains("PTZ") || lower.contains("CAMERA") || lower.contains("CAM") || Regex("C\\d0").containsMatchIn(
                lower
            ) -> FirmwareModule.PTZ
            else -> null
        }
    }

    /**
     * 从文件名解析版本号：取 `-upgrade` 之前最后一个 `-` 之后的部分。
     */
    private fun extractVersion(name: String): String {
        val lower = name.lowercase(Locale.ROOT)
        val mkIdx = lower.indexOf("-upgrade")
        // -1 means no marker and 0 means no stem before it; both give an empty version.
        if (mkIdx <= 0) return ""
        val stem = name.substring(0, mkIdx)
        // 取最后一个 '-' 之后的部分
        val v = stem.substringAfterLast('-', "")
        return v
    }

    /**
     * 收集所有可见的外部根目录候选。
     */
    private fun collectRoots(context: Context): List<String> {
        val roots = mutableListOf<String>()

        // 1) StorageManager 列出的所有存储卷（包含外接 U 盘 / 内置 SD）
        runCatching {
            // A failure anywhere in this block is swallowed, leaving the other two sources to
            // supply roots.
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            sm.storageVolumes.forEach { vol ->
                val path = when {
                    // directory is null for a volume with no mounted path, which is then left out;
                    // below API 30 the path comes from calling getPath by reflection.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> vol.directory?.absolutePath

                    else -> runCatching {
                        val m = vol.javaClass.getMethod("getPath")
                        m.invoke(vol) as? String
                    }.getOrNull()
                }
                if (path != null) roots += path
            }
        }

        // 2) getExternalFilesDirs(null)：取各路径中 "/Android" 之前的部分
        context.getExternalFilesDirs(null).forEach { f ->
            f?.absolutePath?.split("/Android")?.firstOrNull()?.let { roots += it }
        }

        // 3) 旧 API getExternalStorageDirectory()
        runCatching {
            // May repeat an earlier root; scan removes duplicates.
            @Suppress("DEPRECATION")
            roots += Environment.getExternalStorageDirectory().absolutePath
        }

        return roots
    }
}
