/*
 * Backs the maintenance settings screen by exposing the app version, cache size, configuration and
 * an optional local APK update as StateFlows for the UI to collect. initFirst fills in the version
 * and starts the cache size and update scan work, which run on the IO dispatcher and write into
 * private MutableStateFlows. User actions install the found APK, clear caches and recount the
 * size, wipe app data, or save an edited AppConfig through ConfigManager. configState mirrors
 * ConfigManager's flow while it is collected and starts from a default AppConfig.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.os.Build
import android.os.Environment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CleanUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.garnelio.robot.cctv.data.local.ApkUpdateScanner
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.UpdateInfo
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.koin.android.annotation.KoinViewModel

/**
 * Koin builds this ViewModel and supplies the ConfigManager and ApkUpdateScanner.
 */
@KoinViewModel
class MaintenanceViewModel(
    val configManager: ConfigManager,
    private val apkUpdateScanner: ApkUpdateScanner
) : ViewModel() {

    //当前版本
    private val _currentVersion = MutableStateFlow("")
    val currentVersion: StateFlow<String> = _currentVersion.asStateFlow()

    //全局配置状态
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppConfig())

    //可选更新 APK
    private val _latestUpdate = MutableStateFlow<UpdateInfo?>(null)
    val latestUpdate: StateFlow<UpdateInfo?> = _latestUpdate.asStateFlow()

    /**
     * True while a scan is running; checkForUpdates uses it to reject overlapping scans.
     */
    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    //App 总缓存大小
    private val _cacheSize = MutableStateFlow("0B")
    val cacheSize: StateFlow<String> = _cacheSize.asStateFlow()

    /**
     * 此处的方法，只尽量在 进入页面的时候调用一次即可。
     * */
    fun initFirst() {
        // The version read is synchronous, while the cache size and update scan each launch their
        // own coroutine and finish in any order.
        updateCurrentVersionInfo()
        updateCacheSize()
        checkForUpdates() // 自动检查 APK 版本
    }

    private fun updateCurrentVersionInfo() {
        try {
            val pInfo = GarnelioApp.instance.packageManager
                .getPackageInfo(GarnelioApp.instance.packageName, 0)
            // A null versionName is shown as "1.0", and any lookup failure is shown as "Unknown".
            val versionName = pInfo.versionName ?: "1.0"
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            _currentVersion.value = versionName
        } catch (e: Exception) {
            _currentVersion.value = "Unknown"
        }
    }

    fun checkForUpdates() {
        // Only the caller that flips the flag from false to true starts a scan, so a second tap
        // during a scan does nothing.
        if (!_isChecking.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _latestUpdate.value = apkUpdateScanner.scan()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                LogPlus.e("维护页 APK 升级检查失败: ${e.message}")
                _latestUpdate.value = null
            } finally {
                // Reset in finally so that success, failure and cancellation all allow the next
                // check.
                _isChecking.value = false
            }
        }
    }

    /**
     * 拉起系统安装弹窗
     */
    fun installUpdate() {
        // Does nothing when no update was found or the APK file is missing or unreadable.
        val update = _latestUpdate.value ?: return
        val apkFile = File(update.filePath)
        if (!apkFile.isFile || !apkFile.canRead()) return
        try {
            AppUtils.installApp(apkFile)
        } catch (e: Exception) {
            LogPlus.e("维护页 APK 安装调用失败: ${e.message}")
        }
    }

    fun updateCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            val internal = FileUtils.getLength(GarnelioApp.instance.cacheDir)
            // External cache counts only when storage is mounted; for example, 1024 internal bytes
            // plus 1024 external bytes give 2048 bytes, shown in a larger unit.
            val external = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                FileUtils.getLength(GarnelioApp.instance.externalCacheDir)
            } else 0L

            _cacheSize.value = ConvertUtils.byte2FitMemorySize(internal + external)
        }
    }

    /**
     * 清理内外部缓存
     */
    fun clearAppCache() {
        viewModelScope.launch(Dispatchers.IO) {
            CleanUtils.cleanInternalCache()
            CleanUtils.cleanExternalCache()
            // Recounted after both cleans so the shown size reflects the cleared directories.
            updateCacheSize()
        }
    }

    /**
     * 恢复出厂设置
     */
    fun factoryReset() {
        CleanUtils.cleanAppUserData()
    }

    /**
     *  🌟 持久化保存
     */
    fun saveConfig(config: AppConfig) {
        // Saving runs in viewModelScope, so it is tied to this ViewModel's lifetime.
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }
}
