/*
 * Keeps two lists of watermark overlays: a live list that is filled from the database and an edit
 * copy used while editing is on. queryWaterMarks combines the stored marks with the active
 * inspection and the app config. It fills in each mark's text from the current camera view state
 * and publishes the result to waterMarks on the main thread. A one-second loop keeps the
 * up-direction text current in both lists. onEditedModel switches between the modes: entering edit
 * mode copies the enabled live marks into waterEditMarks, and leaving it queries the database
 * again.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.TimeUtils
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.WatermarkSeeder
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.MarkerKey
import com.garnelio.robot.cctv.utils.absPtzPitchAngle
import com.garnelio.robot.cctv.utils.ptzRollDisplayAngle
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toSpeed
import com.garnelio.robot.cctv.utils.toSpeedUnit
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class WaterMarkViewModel(
    private val dBao: GarnelioDao,
    private val configManager: ConfigManager,
    private val cctvManager:CctvEventManager,
    private val gamepadManager: GamepadManager
) : ViewModel() {

    /**
     * Starts from the config value read when the view model is built; saveDisBoth changes only
     * this in-memory copy, and saveAllMarks writes it back to the config.
     */
    var state by mutableStateOf(
        WaterMarkState(bothDised = configManager.currConfig.disBothed)
    )
        private set
    // 当前的水印数据列表
    val waterMarks = mutableStateListOf<WaterMarkEntity>()

    /**
     * Working copy used while state.isEdited is true; onEditedModel(true) fills it, and the live
     * list is not touched until the edits are saved.
     */
    val waterEditMarks= mutableStateListOf<WaterMarkEntity>()

    /**
     * The default AppConfig() is the value until the config flow emits. WhileSubscribed(5000)
     * keeps the upstream running while the combine in queryWaterMarks collects it, and for five
     * seconds after that stops.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppConfig())

    /**
     * A getter, so each read takes the manager's current state rather than a copy held here.
     */
    val cctvViewState:CctvViewState get() = cctvManager.viewState

    val isRecorded:Boolean get() = gamepadManager.isRecord()

    // 用于控制“上方向”刷新任务的Job，避免重复启动
    private var upDirectionRefreshJob: Job? = null

    /**
     * Holds the combine collection so the next queryWaterMarks call can cancel it before starting
     * another.
     */
    private var marksJob: Job? = null

    fun queryWaterMarks() {

        viewModelScope.launch(Dispatchers.IO) {
            WatermarkSeeder.seedMissingDefaults(dBao)
        }

        startUpDirectionRefresh()

        // Each call replaces the previous collection in viewModelScope, and onEditedModel(false) calls it
        // again. Empty database emissions are dropped below, so waterMarks keeps its previous
        // contents until rows exist. combine emits only after all three sources have emitted once.
        // Marks are then sorted by MarkerKey.ORDER, with unknown keys placed last in their
        // original order.
        val marksFlow = dBao.getAllWaterMarks()
            .onEach {
                LogPlus.w("我读取到==>$it")
            }

        // 使用 Flow 组合：水印列表 + 巡检任务 + 配置项
        marksJob?.cancel()
        // cctvViewState is not one of the combine inputs, so the values it supplies are read only
        // when marks, inspection or config emit. Between those emissions they stay fixed, which is
        // why up_direction also gets its own refresh loop.
        marksJob = combine(
            marksFlow.filter { it.isNotEmpty() },
            dBao.getActiveInspectionFlow(),
            configState
        ) { marks, inspection, config ->
            val list = marks.sortedBy { MarkerKey.ORDER.indexOf(it.key).takeIf { i -> i != -1 } ?: Int.MAX_VALUE }
                .toMutableList()
            // 遍历更新每一个水印的 text 字段
            list.forEachIndexed { index, mark ->
                // 根据不同 key 更新不同文本
                when (mark.key) {
                    "pan_tilt_angles" -> {
                        list[index] = mark.copy(
                            text = watermarkPanTiltText(
                                cctvViewState.ptzRollAngleToCrawler.ptzRollDisplayAngle().toString(),
                                cctvViewState.ptzPitchAngle.absPtzPitchAngle()
                            )
                        )
                    }
                    "up_direction" -> {

                        list[index] = mark.copy(
                            text =  watermarkClockPosition(cctvViewState.ptzRollAngleToCrawler)
                        )
                    }
                    "speed" -> {
                        list[index] = mark.copy(
                            text =  GarnelioApp.instance.getString(
                                R.string.speed,
                                cctvViewState.cableSpeed.toSpeed(config.unitType),
                                config.unitType.toSpeedUnit()
                            )
                        )

                    }
                    "distance" -> {
                        list[index] = mark.copy(
                            text =  watermarkDistanceText(
                                cctvViewState.absDis.toDistance(config.unitType),
                                cctvViewState.relativeDis.toDistance(config.unitType),
                                config.unitType.toUnit(),
                                config.disBothed
                            )
                        )
                    }
                    "date" -> {
                        // The time is taken once per combine emission and does not tick on its
                        // own.
                        list[index] = mark.copy(
                            text =  TimeUtils.getNowString()
                        )
                    }
                    "inspection" -> {
                        // With no active inspection, the location falls back to an empty string
                        // inside the formatted text.
                        list[index] = mark.copy(
                            text =  GarnelioApp.instance.getString(R.string.inspection_name, inspection?.location ?: "")
                        )
                    }
                    else -> {}
                }
            }
            list
        }
            .onEach { processedList ->
                withContext(Dispatchers.Main) {
                    // The transform runs on IO because of flowOn, but the snapshot list is changed
                    // on Main so that Compose readers see a consistent update.
                    waterMarks.clear()
                    waterMarks.addAll(processedList)
                }

            }
            .flowOn(Dispatchers.IO)
            .launchIn(viewModelScope)
    }

    /**
     * The isActive check keeps a second call from starting another loop. This file never cancels
     * the job, so the loop lasts until viewModelScope is cancelled.
     */
    private fun startUpDirectionRefresh() {
        // 后台每秒刷新“上方向”水印的文本
        val exists = upDirectionRefreshJob != null && upDirectionRefreshJob!!.isActive
        if (exists) return
        // Launched without a dispatcher, so the loop runs on viewModelScope's main dispatcher and
        // changes the snapshot lists on the UI thread.
        upDirectionRefreshJob = viewModelScope.launch {
            while (isActive) {
                updateUpDirectionText(waterMarks)
                updateUpDirectionText(waterEditMarks)
                delay(1000)
            }
        }
    }

    /**
     * Replaces only the first up_direction entry with a copy that has fresh text; lists without
     * that key are left unchanged.
     */
    private fun updateUpDirectionText(list: MutableList<WaterMarkEntity>) {
        val index = list.indexOfFirst { it.key == "up_direction" }
        if (index == -1) return

        list[index] = list[index].copy(
            text = watermarkClockPosition(cctvViewState.ptzRollAngleToCrawler)
        )
    }

    fun saveDisBoth(bothed: Boolean) {
        state = state.copy(bothDised = bothed)
    }

    /**
     * A mark whose key already exists is replaced in memory only and is stored later by
     * saveAllMarks. A new key is appended and also written to the database straight away.
     */
    fun updateMark(entry: WaterMarkEntity) {
        // 检查是否已存在相同key的水印，若存在则更新列表
        val index = waterMarks.indexOfFirst { it.key == entry.key }
        if (index > -1) {
            waterMarks[index] = entry
        } else {
            waterMarks.add(entry)
            viewModelScope.launch(Dispatchers.IO){
                dBao.insertOrUpdate(entry)
            }
        }
    }

    /**
     * Each setter copies the entry with one field changed and sends it through updateMark, so the
     * same key-based replace-or-insert rule applies. The size Int is stored as a Float.
     */
    fun setCustomMarkText(entry: WaterMarkEntity, value: TextFieldValue) = updateMark(entry.copy(text = value.text))

    fun setCustomMarkEnabled(entry: WaterMarkEntity, enabled: Boolean) = updateMark(entry.copy(enabled = enabled))

    fun setCustomMarkTextSizeSp(entry: WaterMarkEntity, size: Int) = updateMark(entry.copy(textSize = size.toFloat()))

    fun setCustomMarkTextColor(entry: WaterMarkEntity, argb: Int) = updateMark(entry.copy(textColor = argb))

    fun setCustomMarkBackground(entry: WaterMarkEntity, argb: Int) = updateMark(entry.copy(background = argb))

    /**
     * Same key matching as updateMark, but it never writes to the database; edits are stored by
     * saveEditMarks or saveAllMarks.
     */
    fun updateMarkOnEdit(entry: WaterMarkEntity) {
        // 检查是否已存在相同key的水印，若存在则更新列表
        val index = waterEditMarks.indexOfFirst { it.key == entry.key }
        if (index > -1) {
            waterEditMarks[index] = entry
        } else {
            waterEditMarks.add(entry)
        }
    }


    fun saveAllMarks() {
        LogPlus.e("我来保存了===>$waterMarks")
        viewModelScope.launch(Dispatchers.IO){
            // The list is chosen from isEdited when the coroutine runs, so edit-mode changes are
            // the ones saved if editing is on.
            val marks = if (state.isEdited) waterEditMarks else waterMarks
            dBao.insertOrUpdate(marks)
            // Leaving edit mode calls queryWaterMarks, which reloads the live list from the rows
            // just written.
            onEditedModel(false)
            // 获取当前的配置对象
            val currentConfig = configManager.configFlow.first()
            configManager.updateConfig(currentConfig.copy(disBothed =  state.bothDised))
        }
    }

    /**
     * Stores the edit list, then copies it into waterMarks on Main before leaving edit mode, so
     * the live list shows the edits before the reload.
     */
    fun saveEditMarks(){
        viewModelScope.launch(Dispatchers.IO) {
            dBao.insertOrUpdate(waterEditMarks)
        withContext(Dispatchers.Main){
            waterMarks.clear()
            waterMarks.addAll(waterEditMarks)
            onEditedModel(false)
        }
        }
    }

    /**
     * Entering edit mode first stores the live marks, then fills the edit list with copies of the
     * enabled ones, so disabled marks do not appear while editing.
     */
    fun onEditedModel(isEdited: Boolean,) {
        if (isEdited) {
            viewModelScope.launch(Dispatchers.IO) {
                dBao.insertOrUpdate(waterMarks)
                withContext(Dispatchers.Main){
                    waterEditMarks.clear()
                    waterEditMarks.addAll(waterMarks.filter { it.enabled }.map {
                        it.copy()
                    })
                }

            }

        } else {
            queryWaterMarks()
        }

        // This is set at once, before the coroutine above has filled waterEditMarks.
        state = state.copy(isEdited = isEdited)
        // Tells the event manager that editing has started or stopped, matching the mode just
        // stored.
        cctvManager.setWatermarkEditing(isEdited)
    }

    /**
     * Keeps the bitmap's aspect ratio. For a 200x100 bitmap, an input of "300" gives a height of
     * 100*300/200 = 150, so bmpSize becomes 300x150. Non-numeric input, no bitmap or an unchanged
     * width returns early.
     */
    fun updateBmpWidth(width: String, entry: WaterMarkEntity) {
        val targetWidth = width.toIntOrNull() ?: return
        val bitmap = entry.bmp ?: return
        if (targetWidth == bitmap.width) return
        // This guard keeps the height calculation from dividing by zero.
        if (bitmap.width <= 0) return

        val newHeight = ((bitmap.height * targetWidth).toFloat() / bitmap.width).toInt()
        val updatedEntry = entry.copy(
            bmpSize = Size(targetWidth, newHeight)
        )

        LogPlus.w("更新图片宽度: $targetWidth, 计算新高度: $newHeight")

        // The resized entry goes to whichever list the current mode edits.
        if (state.isEdited) {
            updateMarkOnEdit(updatedEntry)
        } else {
            updateMark(updatedEntry)
        }
    }

    /**
     * Mirrors updateBmpWidth. For a 200x100 bitmap, an input of "50" gives a width of 200*50/100 =
     * 100. Any fraction is cut off by toInt, so the result rounds toward zero.
     */
    fun updateBmpHeight(height: String, entry: WaterMarkEntity) {
        val targetHeight = height.toIntOrNull() ?: return
        val bitmap = entry.bmp ?: return
        if (targetHeight == bitmap.height) return
        if (bitmap.height <= 0) return

        val newWidth = ((bitmap.width * targetHeight).toFloat() / bitmap.height).toInt()
        val updatedEntry = entry.copy(
            bmpSize = Size(newWidth, targetHeight)
        )

        LogPlus.w("更新图片高度: $targetHeight, 计算新宽度: $newWidth")

        if (state.isEdited) {
            updateMarkOnEdit(updatedEntry)
        } else {
            updateMark(updatedEntry)
        }
    }


}
