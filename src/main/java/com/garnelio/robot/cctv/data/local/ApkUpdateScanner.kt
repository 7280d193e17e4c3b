/*
 * Finds an update package for this app among .apk files lying directly in storage root folders,
 * and returns the newest one as an UpdateInfo, or null if none qualifies. scan reads the installed
 * version and takes the caller's roots, or else collectRoots. It parses each archive through
 * PackageManager and drops other packages and anything isNewer does not rank above the installed
 * version. The best of the rest is kept, while unreadable folders and unparseable files are
 * skipped.
 */
package com.garnelio.robot.cctv.data.local

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.garnelio.robot.cctv.data.model.UpdateInfo
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * APK 升级包扫描器：在指定根目录下查找 *.apk，并用 PackageManager 解析包名/版本信息，
 * 仅当同包名且版本比当前安装版本新时判定为可升级，返回其中版本最高的一份。
 *
 * 所有 I/O 与解析都运行在 [Dispatchers.IO]，调用方不需要再切线程。
 */
class ApkUpdateScanner {

    suspend fun scan(extraRoots: List<String> = emptyList()): UpdateInfo? = withContext(Dispatchers.IO) {
        val context = GarnelioApp.instance
        val pm = context.packageManager
        val targetPackage = context.packageName

        // If the installed package info can't be read, the baseline becomes AppVersion("", 0), and
        // isNewer decides every candidate against that.
        val currentVersionName = runCatching {
            val info = pm.getPackageInfo(targetPackage, 0)
            AppVersion(
                name = info.versionName ?: "",
                code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            )
        }.getOrNull() ?: AppVersion("", 0)

        // Non-empty extraRoots replace discovery entirely; distinct drops repeats, such as a
        // volume root also produced by the external-dir prefix, so no folder is scanned twice.
        val roots = (if (extraRoots.isNotEmpty()) extraRoots else collectRoots(context)).distinct()
        LogPlus.w("ApkUpdateScanner 扫描根目录: $roots")

        var best: UpdateInfo? = null
        for (rootPath in roots) {
            val root = File(rootPath)
            if (!root.exists() || !root.canRead()) continue

            // listFiles checks direct children only, and the extension test ignores case, so
            // Update.APK counts; a null listing or an exception skips the whole root.
            val apks = try {
                root.listFiles { file -> file.isFile && file.canRead() && file.extension.equals("apk", true) }
            } catch (e: Exception) {
                LogPlus.e("ApkUpdateScanner 读取目录失败: $rootPath, ${e.message}")
                null
            } ?: continue

            for (apk in apks) {
                if (!apk.isFile || !apk.canRead()) continue
                val packageInfo = try {
                    // A file that isn't a valid package yields null here and is skipped the same
                    // way as a parse exception.
                    pm.getPackageArchiveInfo(apk.absolutePath, 0)
                } catch (e: Exception) {
                    LogPlus.e("ApkUpdateScanner 解析 APK 失败: ${apk.absolutePath}, ${e.message}")
                    null
                } ?: continue

                if (packageInfo.packageName != targetPackage) continue

                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
                val name = packageInfo.versionName ?: ""
                val candidateVersion = AppVersion(name, code)

                if (!AppVersionComparator.isNewer(candidateVersion, currentVersionName)) continue

                // An empty versionName is stored as "Unknown", and the comparison below rebuilds
                // both versions from these stored fields.
                val candidate = UpdateInfo(
                    apk.absolutePath,
                    name.ifEmpty { "Unknown" },
                    code
                )
                // best changes only when isNewer returns true, so otherwise the archive found
                // first keeps its place.
                if (best == null || AppVersionComparator.isNewer(
                        AppVersion(candidate.versionName, candidate.versionCode),
                        AppVersion(best.versionName, best.versionCode)
                    )
                ) {
                    best = candidate
                }
            }
        }
        best
    }

    /**
     * 收集待扫描的根目录：所有已挂载的存储卷（U 盘/SD 卡/内部存储根目录），
     * 再追加应用专属外部目录中 /Android 之前的路径（即所在存储的根，如 /storage/emulated/0）。
     */
    private fun collectRoots(context: Context): List<String> {
        // Volume roots go in first, then storage roots derived from the app's external files
        // directories.
        val result = mutableListOf<String>()

        // A failure in this block is swallowed without logging; paths added before it stay in the
        // result.
        runCatching {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            storageManager.storageVolumes.forEach { volume ->
                if (volume.state == Environment.MEDIA_MOUNTED || volume.state == Environment.MEDIA_MOUNTED_READ_ONLY) {
                    // API 30+ reads StorageVolume.directory; older releases call getPath by
                    // reflection, and any failure there gives null, dropping that volume.
                    val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        volume.directory?.absolutePath
                    } else {
                        @Suppress("DEPRECATION")
                        runCatching { volume.javaClass.getMethod("getPath").invoke(volume) as? String }.getOrNull()
                    }
                    if (path != null) result += path
                }
            }
        }

        runCatching {
            val externalDirs = context.getExternalFilesDirs(null)
            externalDirs.filterNotNull().forEach { dir ->
                val idx = dir.absolutePath.split("/Android").firstOrNull() ?: return@forEach
                val parentFile = File(idx)
                if (parentFile.isDirectory && parentFile.canRead()) result += idx
            }
        }.onFailure { e ->
            LogPlus.e("ApkUpdateScanner 读取外部目录失败: ${e.message}")
        }
        return result
    }
}
