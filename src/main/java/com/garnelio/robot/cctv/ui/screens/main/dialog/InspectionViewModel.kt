/*
 * Holds the state and actions behind the inspection dialog: browsing stored inspections grouped by
 * date, creating or editing one, marking it active, deleting it, managing SewerAI accounts and
 * projects, and uploading an inspection with its videos and payout data. The sort and search
 * StateFlows feed a flatMapLatest pipeline over DAO flows, and selectedInspectionId feeds a second
 * pipeline for the selected record's media. The rest of the screen reads one Compose viewState,
 * which each action replaces with a copy. Database and network work runs in viewModelScope on
 * Dispatchers.IO, and one-off navigation signals go out through viewEvents. An upload needs both a
 * selected inspection and a selected project before it starts.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.media.MediaMetadataRetriever
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.model.CreateInspectionRequest
import com.garnelio.robot.cctv.data.model.InvalidInspectionNumericField
import com.garnelio.robot.cctv.data.model.ProjectResult
import com.garnelio.robot.cctv.data.model.firstInvalidSewerAiNumericField
import com.garnelio.robot.cctv.data.model.toSewerAiHeader
import com.garnelio.robot.cctv.data.repository.SewerAiRepository
import com.garnelio.robot.cctv.ui.screens.main.dialog.inspection.InspectionPage
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel

/**
 * Koin supplies the four dependencies. The DAO backs local reads and writes, and the repository
 * carries the SewerAI account, project, inspection, upload and payout calls.
 */
@KoinViewModel
class InspectionViewModel(
    private val dBao: GarnelioDao,
    private val gamepadManager: GamepadManager,
    private val repository: SewerAiRepository,
    private val configManager: ConfigManager
) : ViewModel() {
    // 0 纯录制但不生成视频 1 录制视频

    var projectType = 0

    // 排序和筛选状态流
    val isDescSort = MutableStateFlow(true)
    /**
     * Like isDescSort, it is read only through groupedInspections, so any new value restarts the
     * DAO query.
     */
    val searchQuery = MutableStateFlow("")


    /**
     * With no replay, a collector that subscribes after an emit never sees that event. The single
     * slot with DROP_OLDEST means emit never suspends, so if two events arrive before the
     * collector reads them, only the newer one is kept.
     */
    val _viewEvents = MutableSharedFlow<InspectionEvent>(
        replay = 0, // 不需要重放事件
        extraBufferCapacity = 1, // 缓冲区容量
        onBufferOverflow = BufferOverflow.DROP_OLDEST // 缓冲区溢出时丢弃旧事件
    )
    /**
     * The UI collects this read-only view; only this class emits, through _viewEvents.
     */
    val viewEvents: SharedFlow<InspectionEvent> = _viewEvents.asSharedFlow()

    // 上传任务，关闭 loading 时需取消
    var updateJob: Job? = null

    // 编排层：组合排序和筛选状态，动态触发 Room Flow
    @OptIn(ExperimentalCoroutinesApi::class)
    val groupedInspections: StateFlow<List<Pair<String, List<InspectionEntity>>>> =
        combine(isDescSort, searchQuery) { isDesc, query ->
            Pair(isDesc, query) // 捆绑两个状态
        }.flatMapLatest { (isDesc, query) -> // 自动感知并切流
            LogPlus.w("我来排序===>" + isDesc)
            // flatMapLatest cancels the previous DAO flow whenever sort or query changes, so
            // results from an older query cannot arrive after newer ones. The group order is
            // whatever order the DAO's map iterates in.
            dBao.getInspectionsGroupedByFullDate(isDesc, query)
        }.map { dbMap ->
            // 把 Room 返回的 Map 转成 List<Pair<String, List<InspectionEntity>>>
            dbMap.entries.map { it.key to it.value }
        }.stateIn(
            scope = viewModelScope,
            // 物理防护：屏幕转向时保留5秒热流缓存，拒绝断流重连
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * A snapshot list, so Compose recomposes when a date key is added or removed. A key present
     * here means that date group is shown expanded.
     */
    val expandedDates = mutableStateListOf<String>()

    /**
     * Kept in step with viewState.selectedInspection by selectInspection, saveCreateInspection and
     * deleteSelectInspection, because selectedWithMedia only follows this id.
     */
    private val selectedInspectionId = MutableStateFlow<Long?>(null)
    val accounts: StateFlow<List<AccountEntity>> = dBao.getAllAccounts()
        .stateIn(
            scope = viewModelScope,
            // 物理防护：屏幕转向容忍边界，取消后保留 5 秒热流 cache
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * A null id switches to flowOf(null), so clearing the selection also clears the media view
     * instead of keeping the last record.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedWithMedia: StateFlow<InspectionWithMedia?> = selectedInspectionId.flatMapLatest { id ->
        if (id == null) flowOf(null)
        else dBao.getInspectionWithMediaFlow(id)
    }.stateIn(
        scope = viewModelScope,
        // 物理防护：屏幕转向容忍边界，取消后保留 5 秒热流 cache
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null
    )

    /**
     * Compose state with a private setter, so only the methods here replace it, always with
     * copy().
     */
    var viewState by mutableStateOf(InspectionState())
        private set

    fun onSearchQueryChange(newQuery: String) {
        searchQuery.value = newQuery // 触发下游 groupedInspections Flow
    }

    fun toggleSortOrder(isDesc: Boolean) {
        isDescSort.value = isDesc // 触发下游 groupedInspections Flow
    }

    // 纯粹展开或收起
    fun expandEvent(pair: Pair<String, List<InspectionEntity>>, isExpanded: Boolean) {
        if (isExpanded) {
            expandedDates.remove(pair.first)
        } else {
            expandedDates.add(pair.first)
        }
    }

    /**
     * Works as a toggle. If a draft exists, it is dropped and the detail page is shown. Otherwise
     * a draft starts from the selected record, or a blank one whose isImperial is true for any
     * unitType other than 0.
     */
    fun switchPage(){
        if(viewState.createInspection !=null){
            viewState = viewState.copy(createInspection = null, page = InspectionPage.DETAIL)
        }else{
            // 从选中项复制时重置 id 与 SewerAI sid 并刷新检测日期，否则按当前单位新建
            val copy = viewState.selectedInspection?.copy(
                id = 0, date = System.currentTimeMillis(), inspectionSidMap = emptyMap()
            )?: InspectionEntity(isImperial = configManager.currConfig.unitType!=0)
            viewState = viewState.copy(createInspection = copy, page = InspectionPage.CREATE)
        }
    }
    /**
     * Unlike switchPage, this keeps the record's id and inspectionSidMap, refreshes the date and
     * marks the draft active before opening the create page.
     */
    fun editInspection(){
        if(viewState.selectedInspection !=null){
            val copy = viewState.selectedInspection?.copy(
                date = System.currentTimeMillis(),
                isActive = true
            )
            viewState = viewState.copy(createInspection = copy, page = InspectionPage.CREATE)
        }
    }
    /**
     * Data-class equality decides the toggle: passing the record already selected, or null while
     * nothing is selected, leaves the selection cleared.
     */
    fun selectInspection(inspection: InspectionEntity?) {
        // 如果切换选中，则更新
        if (inspection != viewState.selectedInspection) {
            viewState = viewState.copy(selectedInspection = inspection)
            selectedInspectionId.value = inspection?.id
        } else {
            viewState = viewState.copy(selectedInspection = null)
            selectedInspectionId.value = null
        }
    }

    fun updateCreateInspection(inspection:InspectionEntity) {
        viewState = viewState.copy(createInspection = inspection)
    }

    fun backToDetail() {
        viewState = viewState.copy(createInspection = null, page = InspectionPage.DETAIL)
    }

    /**
     * Nothing is written unless validation passes, and validation toasts only the first failing
     * field. A returned row id of 0 or below is treated as a failed insert and leaves the draft
     * open.
     */
    fun saveCreateInspection() {
        val inspection = viewState.createInspection
        if (inspection == null) return

        if (!inspection.validateSewerAiRequiredFields()) return

        viewModelScope.launch(Dispatchers.IO) {
            val id = dBao.insertInspection(inspection)
            if (id > 0) {
                // 成功后选中新记录，清空并回到详情页
                viewState = viewState.copy(
                    selectedInspection = inspection.copy(id = id),
                    createInspection = null,
                    page = InspectionPage.DETAIL
                )
                // Updating the id flow makes selectedWithMedia load the media of the newly saved
                // record.
                selectedInspectionId.value = id
                if (projectType == 1) {  // 仅录制并生成视频
                    _viewEvents.emit(InspectionEvent.GoRecordEvent)
                }
            }
        }
    }

    /**
     * 设为下一次任务的专属模式并，通知父组件关闭当前面板
     */
    fun makeActive() {
        val selected = viewState.selectedInspection
        if (selected == null) {
            R.string.no_inspection_selected.toast()
            return
        }
        // The local copy is marked active after the DAO call. With projectType 1 the record-screen
        // event is sent as well.
        viewModelScope.launch(Dispatchers.IO) {
            dBao.makeInspectionActive(selected.id)
            viewState = viewState.copy(selectedInspection = selected.copy(isActive = true))
            R.string.make_active_success.toast()
            if (projectType == 1) {  // 仅录制并生成视频
                _viewEvents.emit(InspectionEvent.GoRecordEvent)
            }

        }
    }

    /**
     * Refuses with a toast when nothing is selected, whatever isShow is.
     */
    fun showDeleteDialog(isShow: Boolean) {
        if(viewState.selectedInspection ==null){
            R.string.please_select_inspection.toast()
            return
        }
        viewState = viewState.copy(showDeleteDialog = isShow)
    }

    fun deleteSelectInspection() {
        val inspection = viewState.selectedInspection
        if (inspection != null)
            // Clearing both the selection and the id flow also empties selectedWithMedia once the
            // row is gone.
            viewModelScope.launch(Dispatchers.IO) {
                dBao.deleteInspectionById(inspection.id)
                viewState =
                    viewState.copy(showDeleteDialog = false, selectedInspection = null)
                selectedInspectionId.value = null
                R.string.delete_success.toast()
            }
    }

    // 开始录制事件
    fun goToRecord() {
        // Delegates to GamepadManager; this class keeps no state for it.
        gamepadManager.goToRecordEvent()
    }

    /**
     * Called with no argument, it sets mediaData to null.
     */
    fun mediaPlaySwitch(media: Pair<InspectionWithMedia, Int>? = null) {
        viewState = viewState.copy(mediaData = media)
    }

    fun onApiKeyInputChange(value: String) {
        viewState = viewState.copy(apiKeyInput = value)
    }

    // 全局入驻/登录入口 — 录入 X-API-Key, 拉账户, 持久化到 Room,
    // 同时把当前 ApiKey 写到全局 config
    fun addApiKey() {
        // Trimming makes a whitespace-only entry count as empty.
        val apiKey = viewState.apiKeyInput.trim()
        if (apiKey.isEmpty()) {
            R.string.please_enter_api_key.toast()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The loading flag is set inside the coroutine, and the reset after the result runs on
            // both success and failure.
            viewState = viewState.copy(isAccountsLoading = true)
            repository.fetchAccounts(apiKey)
                .onSuccess { resp ->
                    val entities = resp.results.map { acct ->
                        AccountEntity(
                            sid = acct.sid,
                            name = acct.name,
                            apiKey = apiKey,
                            permission = acct.permission,
                            created = acct.created,
                            email = acct.shared_users.firstOrNull()?.email
                        )
                    }
                    // Even with no accounts returned, the key is still written to the global
                    // config below.
                    if (entities.isNotEmpty()) dBao.insertAccounts(entities)
                    // 记录当前 ApiKey 到全局配置
                    configManager.updateConfig { it.copy(apiKey = apiKey) }
                    // The input is cleared only on success, so a rejected key stays in the field
                    // for correction.
                    viewState = viewState.copy(apiKeyInput = "")
                    LogPlus.w("SewerAI 已保存 ${entities.size} 个账户, 全局 X-API-Key 已切换")
                }
                .onFailure { e ->
                    "API_KEY invalid: ${e.message}".toast()
                }
            viewState = viewState.copy(isAccountsLoading = false)
        }
    }

    fun selectAccount(account: AccountEntity) {
        // Old projects are cleared first so the previous account's list never shows under the new
        // one. isProjectsLoading stays true until the fetch ends either way.
        viewState = viewState.copy(
            selectedAccountSid = account.sid,
            projects = emptyList(),
            isProjectsLoading = true
        )
        // Projects are fetched with the key stored on that account, not the global config key.
        viewModelScope.launch(Dispatchers.IO) {
            repository.fetchProjects(account.apiKey)
                .onSuccess { resp ->
                    viewState = viewState.copy(projects = resp.results, isProjectsLoading = false)
                }
                .onFailure { e ->
                    viewState = viewState.copy(projects = emptyList(), isProjectsLoading = false)
                    "Load projects failed: ${e.message}".toast()
                }
        }
    }

    fun removeAccount(account: AccountEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            dBao.deleteAccount(account.sid)
            // Selection and projects are cleared only when the removed account was the selected
            // one; proSid is left as it is.
            if (viewState.selectedAccountSid == account.sid) {
                viewState = viewState.copy(
                    selectedAccountSid = null,
                    projects = emptyList()
                )
            }
        }
    }

    fun selectProject(project: ProjectResult) {
        // Choosing the already chosen project deselects it.
        val newPro = if (viewState.proSid == project.sid) null else project.sid
        viewState = viewState.copy(proSid = newPro)
    }

    // 切换到 SewerAI 页面
    fun authenticateWithAPI() {
        // Only switches to the SEWERAI page; nothing is sent here.
        if (viewState.selectedInspection != null) {
            viewState = viewState.copy(page = InspectionPage.SEWERAI)
        } else {
            R.string.please_select_inspection.toast()
            return
        }
    }

    fun createInspection() {
        // Cancelling any earlier job keeps a single upload running, and keeping the handle lets
        // closeLoading cancel it.
        updateJob?.cancel()
        updateJob = viewModelScope.launch (Dispatchers.IO) {
            createInspectionWork()
        }
    }

    // 在 SewerAI 创建（或更新）巡检单，再逐个上传视频及其放线数据
    private suspend fun createInspectionWork() {
        // toast() returns Unit, so the elvis operator both shows the message and leaves the
        // function.
        val selected = viewState.selectedInspection ?: return R.string.please_select_inspection.toast()
        val projectSid = viewState.proSid ?: return R.string.please_select_project.toast()
        if (!selected.validateSewerAiRequiredFields()) return
        viewState = viewState.copy(isLoading = true, updateProgress = 0, uploadingVideoIndex = 0, totalVideoCount = 0)
        try {
            val header = selected.toSewerAiHeader()
            // The stored sid is looked up per project. For example, with a map of {"p1" to "s9"},
            // project p1 updates s9, while project p2 creates a new inspection.
            val knownSid = selected.inspectionSidMap[projectSid]
            val result = if (knownSid != null) repository.updateInspections(header, knownSid)
            else repository.createInspections(CreateInspectionRequest(projectSid = projectSid, header = header))
            // The response sid is used first, falling back to knownSid. If both are null the
            // function returns with no message, and finally still clears the loading state.
            val sid = result.getOrElse { return "Create inspection failed: ${it.message}".toast() }.sid ?: knownSid ?: return
            // Map plus keeps the sids of other projects and replaces only this project's entry.
            val sidMap = selected.inspectionSidMap + (projectSid to sid)
            dBao.updateInspectionRemoteId(selected.id, sidMap)
            viewState = viewState.copy(selectedInspection = selected.copy(inspectionSidMap = sidMap))
            R.string.create_inspection_success.toast()

            // Videos whose files are missing are dropped before counting, so totalVideoCount
            // reflects only files that will be sent.
            val videos = dBao.getInspectionWithMediaById(selected.id)?.getVideosWithSnapshots().orEmpty()
                .map { it.first }.filter { File(it.path).exists() }
            viewState = viewState.copy(totalVideoCount = videos.size)
            videos.forEachIndexed { index, video ->
                viewState = viewState.copy(uploadingVideoIndex = index + 1, updateProgress = 0)
                val file = File(video.path)
                val onProgress: (Int) -> Unit = { viewState = viewState.copy(updateProgress = it) }
                // A file larger than the threshold uses multipart upload; a file of exactly that
                // size uses the single request.
                val uploaded = if (file.length() > MULTIPART_THRESHOLD_BYTES) repository.uploadVideoMultipart(sid, file, onProgress)
                else repository.uploadVideo(sid, file, onProgress)
                // Because forEachIndexed and onFailure are inline, this return exits
                // createInspectionWork itself and skips the remaining videos.
                uploaded.onFailure { return "Upload failed: ${it.message}".toast() }
                // return@forEachIndexed acts like continue: a video with no payout record still
                // counts as uploaded.
                val payouts = dBao.getFramePayout(video.id)?.payoutsMm ?: return@forEachIndexed
                repository.updatePayout(sid, payouts.map { it.toDouble() })
                    .onFailure { return "Upload payout failed: ${it.message}".toast() }
            }
            R.string.video_upload_successful.toast()
        } finally {
            // Runs after success, after any early return and after cancellation, so the progress
            // fields never stay set.
            viewState = viewState.copy(isLoading = false, updateProgress = 0, uploadingVideoIndex = 0, totalVideoCount = 0)
        }
    }

    /**
     * Checks run in a fixed order: location, city, width, height, then the numeric fields. The
     * first failure toasts and returns false, so only one message shows.
     */
    private fun InspectionEntity.validateSewerAiRequiredFields(): Boolean {
        if (location.isBlank()) {
            R.string.location_cannot_be_empty.toast()
            return false
        }
        if (city.isBlank()) {
            R.string.city_cannot_be_empty.toast()
            return false
        }
        if (pipeWidth.isBlank()) {
            R.string.width_cannot_be_empty.toast()
            return false
        }
        if (pipeHeight.isBlank()) {
            R.string.height_cannot_be_empty.toast()
            return false
        }
        // The also block returns false from the whole function right after the toast.
        when (firstInvalidSewerAiNumericField()) {
            null -> Unit
            InvalidInspectionNumericField.SIZE ->
                R.string.invalid_pipe_diameter.toast().also { return false }
            InvalidInspectionNumericField.WIDTH ->
                R.string.invalid_pipe_width.toast().also { return false }
            InvalidInspectionNumericField.HEIGHT ->
                R.string.invalid_pipe_height.toast().also { return false }
            InvalidInspectionNumericField.TOTAL_LENGTH ->
                R.string.invalid_pipe_length.toast().also { return false }
            InvalidInspectionNumericField.PRESSURE_VALUE ->
                R.string.invalid_pressure_value.toast().also { return false }
        }
        return true
    }

    /** 视频时长（ms），读取失败时返回 0 */
    private fun videoDurationMs(videoPath: String): Long {
        // A missing or non-numeric duration leaves 0 through toLongOrNull. Release is wrapped in
        // runCatching, so an error while releasing cannot replace the result.
        val retriever = MediaMetadataRetriever()
        var durationMs = 0L
        try {
            retriever.setDataSource(videoPath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.let { durationMs = it }
        } catch (e: Exception) {
            // 读取失败时保持 0
        } finally {
            runCatching { retriever.release() }
        }
        return durationMs
    }

    fun closeLoading() {
        // The state is reset at once, without waiting for the cancelled job's finally block to
        // run.
        updateJob?.cancel()
        viewState = viewState.copy(
            isLoading = false,
            updateProgress = 0,
            uploadingVideoIndex = 0,
            totalVideoCount = 0
        )
    }

    companion object {
        /**
         * Byte size above which uploads switch to the multipart call.
         */
        private const val MULTIPART_THRESHOLD_BYTES = 209715200L
    }
}
