/*
 * Backs the localization settings dialog. On creation it builds a list of region time zones,
 * sorted by their current GMT offset, and selects the entry that matches the device zone. Changing
 * the zone goes through AlarmManager, then writes the index and id into the shared AppConfig.
 * Language and 24-hour updates also read the latest config with first() and write back a modified
 * copy. Compose state holds the list and the selected index, while configState keeps the config
 * upstream alive for 5 seconds after its last collector leaves.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.app.AlarmManager
import android.content.Context
import android.icu.util.TimeZone
import android.text.format.DateFormat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.utils.languageToIndex
import com.garnelio.robot.cctv.utils.languageToName
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel
import java.util.Locale
import kotlin.math.abs

@KoinViewModel
class LocalizationViewModel (
    val configManager: ConfigManager,
    private val gamepadManager: GamepadManager
) : ViewModel() {
    // 全局配置流
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppConfig())

    // 时区列表
    var timeZoneList by mutableStateOf<List<TimeZoneItem>>(emptyList())
        private set

    // 当前时区索引
    var currentTimeZoneIndex by mutableIntStateOf(0)

    /**
     * Runs synchronously, so the list and the selected index are filled before any UI reads them.
     */
    init {
        loadTimeZoneList()
    }
    fun isRecorded():Boolean{
        return gamepadManager.isRecord()
    }
    // =================== 时区逻辑 ===================
    private fun loadTimeZoneList() {
        val availableIds = TimeZone.getAvailableIDs()
        val now = System.currentTimeMillis()
        val locale = Locale.getDefault()
        // Keeps only ids that contain a slash and are not under Etc/. Zones that share both offset
        // and final path segment collapse to the first one kept. The stable sort then orders
        // entries by the offset in effect at load time, so DST shifts are frozen until the next
        // load.
        timeZoneList = availableIds
            .filter { it.contains("/") && !it.startsWith("Etc/") }
            .map { id ->
                val zone = TimeZone.getFrozenTimeZone(id)
                val offset = zone.getOffset(now)
                // Example: an offset of -12600000 ms gives h = -3, because integer division
                // truncates toward zero, and m = abs(-1800000 / 60000) = 30. The label is
                // "GMT-03:30".
                val h = offset / (1000 * 3600)
                val m = abs((offset % (1000 * 3600)) / (1000 * 60))
                TimeZoneItem(
                    id = id,
                    displayName = zone.getDisplayName(locale),
                    gmtOffset = "GMT%+03d:%02d".format(h, m),
                    offsetMillis = offset
                )
            }
            .distinctBy { "${it.offsetMillis}_${it.id.substringAfterLast('/')}" }
            .sortedBy { it.offsetMillis }
        syncCurrentTimeZone()
    }

    /**
     * Tries an exact id match first, then the first entry with the same current offset. It falls
     * back to index 0 when nothing matches or the list is empty.
     */
    private fun syncCurrentTimeZone() {
        val currentId = TimeZone.getDefault().id
        val index = timeZoneList.indexOfFirst { it.id == currentId }
        if (index != -1) {
            currentTimeZoneIndex = index
        } else {
            val currentOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            currentTimeZoneIndex = timeZoneList.indexOfFirst { it.offsetMillis == currentOffset }
                .coerceAtLeast(0)
        }
    }

    fun updateTimeZone(index: Int, successCallback: ((msg: String?) -> Unit)?=null) {
        // An out-of-range index returns silently, and the callback is never invoked.
        if (index < 0 || index >= timeZoneList.size) return
        val targetItem = timeZoneList[index]

        viewModelScope.launch {
            try {
                val alarmManager =
                    GarnelioApp.getInstance().getSystemService(AlarmManager::class.java)

                // 执行系统级修改
                alarmManager?.setTimeZone(targetItem.id)
                // Reached only if setTimeZone did not throw. If alarmManager is null, the zone is
                // left unchanged, but the index and config are still updated.
                currentTimeZoneIndex = index

                LogPlus.w("TimeZone", "系统时区已修改为: ${targetItem.id}")
                // Reads the latest config snapshot so the copy changes only the time zone fields.
                val currentConfig = configManager.configFlow.first()
                configManager.updateConfig(
                    currentConfig.copy(
                        timeZone = index,
                        timeZoneName = targetItem.id
                    )
                )
                successCallback?.invoke(null)
            } catch (e: Exception) {
                // On failure it shows a toast, waits 1500 ms, then passes the message to the
                // callback. On success the callback gets null.
                LogPlus.e("TimeZone", "修改失败: ${e.message}")
                e.message?.toast()
                delay(1500)
                successCallback?.invoke(e.message)
            }
        }
    }


    // =================== 系统同步逻辑 ===================
    fun updateConfigLanguage(index: Int) {
        viewModelScope.launch {
            val currentConfig = configManager.configFlow.first()
            val currentLangIndex = currentConfig.language.languageToIndex()
            // Skips the write when the stored language already maps to this index.
            if (currentLangIndex == index) return@launch

            val newLangName = index.languageToName()
            configManager.updateConfig(currentConfig.copy(language = newLangName))
        }
    }

    /**
     * Recomputes the index from the device zone and writes config only when the hour format or
     * index differs. The stored name is the device id, which can differ from the list entry's id
     * after an offset-only match.
     */
    fun initTimeSettings(context: Context) {
        viewModelScope.launch {
            val currentConfig = configManager.configFlow.first()
            val is24Hr = DateFormat.is24HourFormat(context)
            syncCurrentTimeZone()
            val currentTZIndex = currentTimeZoneIndex
            if (currentConfig.hr24 != is24Hr || currentConfig.timeZone != currentTZIndex) {
                val currentId = TimeZone.getDefault().id
                configManager.updateConfig(
                    currentConfig.copy(
                        hr24 = is24Hr,
                        timeZone = currentTZIndex,
                        timeZoneName = currentId
                    )
                )
            }
        }
    }

    /**
     * Replaces the stored config with the given object as is, with no merge against the current
     * value.
     */
    fun saveConfig(config: AppConfig) {
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }
}
