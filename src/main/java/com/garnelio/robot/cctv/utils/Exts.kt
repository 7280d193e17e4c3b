/*
 * Gathers app-wide extension helpers: unique media file names under a dated project folder, unit
 * formatting for pressure, temperature, speed, distance and diameter, language code mapping,
 * bitmap decode, rotate and save, calibration file choice per camera, a Wi-Fi scan Flow, PTZ angle
 * display and discovery of mounted storage. The helpers keep no state of their own. Several read
 * the current configuration through Koin or the application instance, so injection and the app
 * must be set up before they run. Each unit flag is an Int whose meaning differs per helper.
 */
package com.garnelio.robot.cctv.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SDCardUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.CACHE_PATH
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.hjq.language.LocaleContract

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent

/**
 * A true receiver gives an .mp4 named with videoPrefix. False gives a picture named with
 * picturePrefix, ending in .jpg when pictureFormat is 0 and .png for any other value. Only the
 * folder is created here, so the name stays free only until the caller writes the file.
 */
fun Boolean.createPath(): File {
    val configManager = KoinJavaComponent.get<ConfigManager>(ConfigManager::class.java)
    // The file stamp has second resolution; when a name is already taken a counter is appended
    // after a dash, so the stamp still follows the last underscore (the media sheet sorts by it).
    val data: String = TimeUtils.getNowString(SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()))
    // Locale.ENGLISH keeps the folder's month name the same whatever the UI language is.
    val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
    val currentDate = sdf.format(Date())

    val path = File(INNERPATH, "Dsender/Project/$currentDate")
    if (!path.exists()) path.mkdirs()
    val prefx = if (this) configManager.currConfig.videoPrefix else configManager.currConfig.picturePrefix
    val lastString = if (this) ".mp4" else if (configManager.currConfig.pictureFormat == 0) ".jpg" else ".png"
    var file = File(path, "${prefx}_$data$lastString")
    var n = 1
    // With the stamp already taken, the loop tries prefix_stamp-1, then -2, and so on until no
    // file of that name exists.
    while (file.exists()) file = File(path, "${prefx}_$data-${n++}$lastString")
    return file

}

/**
 * An Int receiver is always treated as a string resource ID. Anything else is shown through
 * toString, so a list appears in bracket form.
 */
fun Any.toast() {
    val str = if (this is Int) GarnelioApp.instance.resources.getString(this) else this.toString()
    ToastUtils.showShort(str)
}

/**
 * Shows the mounted SD card path in a toast and in the warning log.
 */
fun Context.sdInfon(){
    val path = SDCardUtils.getMountedSDCardPath()
    LogPlus.w("内存大小吗===>$path")
    path.toast()
    SDCardUtils.getExternalTotalSize()
}

/**
 * Derives each volume root from the app-specific external directories. It logs removable roots as
 * physical external storage and non-emulated fixed roots as internal; emulated fixed roots are not
 * logged.
 */
fun Context.getStorageVolumesInfo(){
    //获取文件路径
    val list = getExternalFilesDirs(null)
    for(file in list){
        if(file != null){
            val path = file.absolutePath
            // Keeps the text before "/Android", so "/storage/ABCD-1234/Android/data/x/files"
            // becomes "/storage/ABCD-1234".
            val rootPath = path.split("/Android")[0]
            val isRemovable = Environment.isExternalStorageRemovable(file)
            val isEmulated = Environment.isExternalStorageEmulated(file)
            if(isRemovable){
                Log.d("Storage", "物理外置存储路径: $rootPath")
            }else if(!isEmulated){
                Log.d("Storage", "内置存储: $rootPath")
            }
        }
    }
    // Entries for unavailable volumes stay null in the toasted list.
    val pathlist = list.map { it?.path }.toMutableList()
    pathlist.toast()
    LogPlus.w("文件路径===>${list}")
}

fun Context.listVolumes(){
    //存储信息
    val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
    // Logs each volume's description, state and removability, then toasts their UUIDs.
    val volumes = storageManager.storageVolumes
    for(volume in volumes){
        Log.d("Storage","设备: ${volume.getDescription(this)} | 状态: ${volume.state} | 是否可移除: ${volume.isRemovable}")
    }
    val pathlist = volumes.map { it.uuid }
    pathlist.toast()
}

//kpa 转 psi
fun Int.kpaToPsi(digit: Int = 2): String {
    // Multiplies by 0.145038 psi per kPa, and digit sets the decimal count. 100 gives "14.50", or
    // "15" with digit 0. The default locale picks the decimal separator.
    return "%.${digit}f".format((this * 0.145038f))
}

//kpa 转 bar
fun Int.kpaToBar(digit: Int = 2): String {
    // 250 kPa gives "2.50".
    return "%.${digit}f".format(this * 0.01f)
}

//0-摄氏度,1-华氏度,默认是摄氏度
fun Double.toTemperature(unit: Int = 0): String {
    return if (unit == 1) {
        // 25.0 gives 25 × 9 / 5 + 32 = 77.0, shown as "77.0°F".
        val temp = this * 9 / 5 + 32
        "%.1f°F".format(temp)
    } else {
        "%.1f°C".format(this)
    }
}

//0-psi,1-bar，默认值是psi
fun Int.toPressure(unit: Int = 0): String {
    // Psi is shown with no decimals and bar with two. 200 kPa gives "29 psi" or "2.00 bar".
    return if (unit == 0) "${kpaToPsi(0)} psi" else "${kpaToBar()} bar"
}

//修约到0.1 如果绝对值小于0.2则强制返回0
fun Float.round(): Float {
    // Rounds to one decimal, then zeroes any magnitude under 0.2. 0.14 becomes 0.1 and then 0,
    // while 0.16 becomes 0.2 and is kept.
    val scaled = (this * 10).roundToInt() / 10.0f
    return if (abs(scaled) < 0.2f) 0.0f else scaled
}


//0-传公制0-米,1-英制-英尺
fun Float.toSpeed(unit: Int = 0): String {
    // Divides by 1000, multiplies by 60 and, for unit 1, also by 3.28084 feet per metre, then
    // rounds to hundredths. 500 gives "30.0" metric. Imperial gives 98.4252, which rounds to 9843
    // and then reads "98.43".
    val speed =
        if (unit == 0) (this / 1000f * 60f * 100).roundToInt() else (this / 1000f * 60f * 3.28084 * 100).roundToInt()
    // Float.toString drops trailing zeros, so results read "30.0" rather than "30.00".
    return (speed / 100f).toString()
}

//速度反向换算,0-公制,1-英制
fun Float.toSpeedUn(unit: Int = 0): Float {
    // Inverts toSpeed before its rounding: 30 gives 30 × 1000 / 60 = 500, and imperial input is
    // divided back by 3.28084.
    val speed =
        if (unit == 0) (this * 1000f) / 60f else (this * 1000f) / 60f / 3.28084f
    return speed
}

//0-传公制0-米,1-英制-英尺，传入毫米转换成米或英尺
fun Float.toDistance(unit: Int = 0): String {
    // 1234 mm gives "1.23" m. Imperial gives 1.234 × 3.28084 = 4.0486, which rounds to "4.05".
    val speed =
        if (unit == 0) (this / 1000f * 100f).roundToInt() else (this / 1000f * 3.28084 * 100f).roundToInt()
    return (speed / 100f).toString()
}

//速度单位
fun Int.toSpeedUnit(): String {
    return if (this == 0) "m/min" else "ft/min"
}

//0-传公制0-mm,1-英制-英吋，传入毫米转换成毫米或英吋
fun Float.toDiameter(unit: Int = 0): String {
    // Locale.US always yields a dot separator, unlike the formatters above. 50.8 mm gives
    // "2.00in".
    return if (unit == 0) {
        "%.2fmm".format(Locale.US, this)
    } else {
        val inches = this / 25.4f
        "%.2fin".format(Locale.US, inches)
    }
}

//0-公制 1-英制
fun Int.toUnit(): String {
    return if (this == 0) "m" else "ft"
}

fun GarnelioDao.autoConnectWifi(){
    // The scope is created and not kept, so the caller cannot cancel this work.
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        if (!NetworkUtils.getWifiEnabled()) return@launch
        // firstOrNull takes only the first emission of the saved-config flow, so the coroutine
        // ends instead of watching for changes.
        val savedList = getWifiConfigs().firstOrNull() ?: return@launch
        val scanList = NetworkUtils.getWifiScanResult().filterResults
        // Picks the last saved entry, in list order, whose ssid exactly equals an SSID in the scan
        // results. With no match nothing is attempted.
        val targetWifi = savedList.findLast { saved -> scanList.any { scan -> scan.SSID == saved.ssid } } ?: return@launch
        WifiConnectHelper.connectWithSpecifier(
            GarnelioApp.instance,
            targetWifi,
            this@autoConnectWifi
        )
    }
}

/**
 * Unknown codes fall back to 0, the same index as "en".
 */
fun String.languageToIndex(): Int {
    return when (this) {
        "en" -> 0
        "zh" -> 1
        "hk" -> 2
        "es" -> 3
        "fr" -> 4
        else -> 0
    }
}

/**
 * Inverse of languageToIndex. Out-of-range indexes give "en", so a round trip of "ru" ends at
 * "en".
 */
fun Int.languageToName(): String {
    return when (this) {
        0 -> "en"
        1 -> "zh"
        2 -> "hk"
        3 -> "es"
        4 -> "fr"
        else -> "en"
    }
}

/**
 * "ru" is handled here though the index mappings lack it. Any other code becomes a bare Locale of
 * that code.
 */
fun String.languageToLocale(): Locale {
    return when (this) {
        "en" -> LocaleContract.getEnglishLocale()
        "zh" -> LocaleContract.getSimplifiedChineseLocale()
        "ru" -> LocaleContract.getRussiaLocale()
        "hk" -> LocaleContract.getTraditionalChineseLocale()
        "fr" -> Locale("fr")
        "es" -> Locale("es")
        else -> Locale(this)
    }
}


fun Uri.toBitmap(context: Context): Bitmap? {
    return try {
        // On API 28 and later ImageDecoder is asked for a mutable bitmap. Older versions use
        // BitmapFactory, which returns null for undecodable data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, this)
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.isMutableRequired = true // 允许后续修改
            }
        } else {
            context.contentResolver.openInputStream(this)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns a new bitmap turned 90° with width and height swapped and filtering on. The receiver is
 * left as it is.
 */
fun Bitmap.rotate90(): Bitmap {
    val matrix = Matrix().apply { postRotate(90f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * The receiver is always recycled, even on failure, so callers must not touch it afterwards.
 */
fun Bitmap.saveToFile(filePath: String): Boolean {
    return try {
        // Parent folders are created first. The result is whatever compress reports, and false on
        // any exception.
        val file = File(filePath).apply { parentFile?.mkdirs() }
        FileOutputStream(file).use { fos ->
            // JPEG 格式压缩，100 表示最高质量
            this.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    } finally {
        this.recycle()
    }
}

fun AppConfig.yamlPath(): String {
    LogPlus.w("measureconstant", "-----------getYamlPath: ${frontSize.first},${cameraType},,,${cameraModel}")
    // The camera model check comes before cameraType. For types 1 and 3, a frontSize width of 1920
    // picks the 200w file and any other width picks the 400w one, so type 3 at 2560 gives
    // camera_hy400w_01.yaml. All unlisted types use HH_200w.yaml.
    return if (cameraModel.contains("IPD-E2A5Y10") || cameraModel.contains("IPC-E2A5Y10")) {
        CACHE_PATH + "opencv/HH_500w.yaml"
    } else {
        if (cameraType == 1) {
            if (frontSize.first == 1920) {
                CACHE_PATH + "opencv/camera_jy_200w.yaml"
            } else {
                CACHE_PATH + "opencv/camera_jy400w.yaml"
            }
        } else if (cameraType == 3) {
            if (frontSize.first == 1920) {
                CACHE_PATH + "opencv/camera_hy_200w.yaml"
            } else {
                CACHE_PATH + "opencv/camera_hy400w_01.yaml"
            }
        } else if (cameraType == 2) {
            CACHE_PATH + "opencv/hxsx_c55.yaml"
        } else if (cameraType == 4) {
            CACHE_PATH + "opencv/camera_tl_200w_3.yaml"
        } else {
            CACHE_PATH + "opencv/HH_200w.yaml"
        }
    }.also {
        LogPlus.w("measureconstant", "getYamlPath: $it")
    }
}

/**
 * Camera types 2 and 4 have their own values; every other type gets 63.0.
 */
fun AppConfig.measureLaserDistanceMm(): Double =
    when (cameraType) {
        2 -> 24.0
        4 -> 28.5
        else -> 63.0
    }

fun Context.wifiScanFlow(): Flow<List<ScanResult>> = callbackFlow {
    val wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
    // Each scan-complete broadcast pushes the manager's current list into the flow.
    val receiver = object : BroadcastReceiver(){
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent?.action==WifiManager.SCAN_RESULTS_AVAILABLE_ACTION){
                val results = wifiManager.scanResults

                trySend(results)
            }
        }
    }
    val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    registerReceiver(receiver,intentFilter)
    wifiManager.startScan()
    //主动获取一次扫描结果
    val result = wifiManager.scanResults
    // Sends the cached results at once, so collectors get a list even before the broadcast arrives
    // or if no new scan runs.
    trySend(result)
    // The receiver stays registered until the collector cancels, and is unregistered then.
    awaitClose {
        unregisterReceiver(receiver)
    }
}

/**
 * 315 maps to -1, 135 to 0.333 and 225 to 1. 180 becomes 225 after normalising, giving 225 / 270 ×
 * 2 − 1 = 0.667. Angles from 225 to 315 normalise to above 270 and clamp to 1.
 */
fun Float.angleToValue(): Float {
    // 以 315 度为零点，负值加 360 度映射到正区间
    val normalized = (this - 315f).let { if(it<0f) it + 360f else it }

    // 将 [0, 270] 线性映射到 [-1.0, 1.0]
    return (normalized / 270f * 2f - 1f).coerceIn(-1f, 1f)
}

/**
 * Truncates toward zero: 179.9 gives "+ 179", and 270.5 gives 270 − 360 = "-90".
 */
fun Float.angleToHemisphere(): String {
    return if(this < 180f){
        "+ ${this.toInt()}"
    }else if(this == 180f){
        "0"
    }else{
        "${this.toInt() - 360}"
    }
}

/**
 * 数值 -> PTZ Angle (浮点) -> 显示角度 (-180~180) -> 整数显示
 */
fun Float.ptzRollDisplayAngle(): Int {
    // The double modulo brings negatives into 0..359 first. -90.7 becomes -90, then 270, then -90,
    // while 180 stays 180.
    val angle = (this.toInt() % 360 + 360) % 360
    return if (angle > 180) angle - 360 else angle
}

/**
 * 330 gives "+ 120", 45 gives "+ 45", 100 gives "-10" and 300 gives "300".
 */
fun Float.absPtzPitchAngle(): String {
    // Branch order matters: above 315 up to 360 is tested first (360 gives "+ 90"), and 90
    // itself already matches 0..90 ("+ 0"). Values such as 231..315 fall through and print the
    // raw integer.
    return if(this > 315f && this <= 360f){
        "+ ${450 - this.toInt()}"
    }else if(this in 0f..90f){
        "+ ${90 - this.toInt()}"
    }else if(this == 90f){
        "0"
    }else if(this > 90f && this < 231f){
        "${90 - this.toInt()}"
    }else{
        "${this.toInt()}"
    }
}

/**
 * Builds the list from four sources in turn: mounted StorageManager volumes, roots of
 * getExternalFilesDirs, roots of externalMediaDirs, and the folders under /storage. Later sources
 * skip paths already listed and skip emulated ones. Type is "" for the primary volume, "U" when a
 * USB-like keyword matches and "E" otherwise.
 */
fun Context.allStoragePath(): List<StorageInfo> {
    val pathList = mutableListOf<StorageInfo>()
    
    // 优先使用 StorageManager 获取所有存储卷（包括 USB）
    val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
    val volumes = storageManager.storageVolumes
    
    for (volume in volumes) {
        // API 30 and later use directory. Earlier versions call getPath by reflection. A volume
        // with no path is skipped.
        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.absolutePath
        } else {
            try {
                val method = volume.javaClass.getMethod("getPath")
                method.invoke(volume) as? String
            } catch (e: Exception) {
                null
            }
        } ?: continue
        
        val label = (volume?.getDescription(this) ?: "").ifBlank { File(path).name }

        // 只处理已挂载的卷
        if (volume.state == Environment.MEDIA_MOUNTED || volume.state == Environment.MEDIA_MOUNTED_READ_ONLY) {
            val isInternal = volume.isPrimary
            val descriptionLower = volume.getDescription(this).lowercase()
            val type = if (isInternal) "" else {
                // 判断是 U盘 还是 扩展存储
                when {
                    // The description matches in lowercase, so "USB drive", "OTG" or anything
                    // containing "storage" all map to "U".
                    descriptionLower.contains("usb") ||
                    path.lowercase().contains("usb") ||
                    descriptionLower.contains("otg") ||
                    path.lowercase().contains("otg") ||
                    descriptionLower.contains("u盘") ||
                    descriptionLower.contains("驱动器") ||
                    descriptionLower.contains("drive") ||
                    descriptionLower.contains("storage") ||
                    descriptionLower.contains("pkback") -> "U"
                    else -> "E"
                }
            }
            // The lowercased description is stored with the entry along with removability.
            pathList.add(StorageInfo(path, type, isInternal, descriptionLower, volume.isRemovable))
        }
    }
    
    // 补充：使用 getExternalFilesDirs
    val list = getExternalFilesDirs(null)
    list?.filterNotNull()?.forEach {
        val rootPath = it.absolutePath.split("/Android")[0]
        // 排除内置和已存在的
        if (pathList.none { info -> info.path == rootPath } && !rootPath.contains("emulated")) {
            val dir = File(rootPath)
            if (dir.isDirectory && dir.canRead()) {
                val type = when {
                    rootPath.lowercase().contains("usb") ||
                    rootPath.lowercase().contains("otg") -> "U"
                    else -> "E"
                }
                pathList.add(StorageInfo(rootPath, type, false))
            }
        }
    }
    
    // 额外检查 externalMediaDirs
    externalMediaDirs?.filterNotNull()?.forEach { media ->
        val rootPath = media.absolutePath.split("/Android")[0]
        if (pathList.none { info -> info.path == rootPath } && !rootPath.contains("emulated")) {
            val dir = File(rootPath)
            if (dir.isDirectory && dir.canRead()) {
                val type = when {
                    rootPath.lowercase().contains("usb") ||
                    rootPath.lowercase().contains("otg") -> "U"
                    else -> "E"
                }
                pathList.add(StorageInfo(rootPath, type, false))
            }
        }
    }

    // 进一步扫描 /storage 目录下的所有挂载点（包括 USB 设备的常见挂载位置）
    try {
        val storageRoot = File("/storage")
        // listFiles returns null when /storage cannot be read, and then the scan adds nothing.
        val extraMounts = storageRoot.listFiles()
        if (extraMounts != null) {
            for (f in extraMounts) {
                if (f.isDirectory && f.canRead()) {
                    val fp = f.absolutePath
                    if (f.name == "self" || f.name == "emulated") continue
                    if (pathList.any { it.path == fp }) continue

                    val type = when {
                        fp.lowercase().contains("usb") ||
                        fp.lowercase().contains("otg") ||
                        f.name.lowercase().contains("usb") -> "U"
                        else -> "E"
                    }
                    pathList.add(StorageInfo(fp, type, false))
                }
            }
        }
    } catch (e: Exception) { /* ignore */ }

    // 兜底：确保至少有内置存储
    if (pathList.none { it.isInternal }) {
        // With no primary volume found, the external storage directory is put first as internal.
        pathList.add(0, StorageInfo(Environment.getExternalStorageDirectory().absolutePath, "", true))
    }

    // 按路径去重
    val final = pathList.distinctBy { it.path }.toMutableList()
    
    LogPlus.w("StorageDetect", "Final list: ${final.map { "${it.label}:${it.path}" }}")
    
    return final
}
