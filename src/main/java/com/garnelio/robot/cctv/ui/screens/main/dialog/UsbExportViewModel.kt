/*
 * Drives the USB export dialog. It lists the non-internal volumes, browses folders on them and
 * copies files either directly through java.io or through a Storage Access Framework tree the user
 * granted. UI state goes out through state, and picker launches go out through safRequest. The
 * pending fields carry a copy or folder creation across the picker round trip until
 * onSafTreeSelected reads them and starts the task. Storage events from StorageManager refresh the
 * drive list. File work runs on Dispatchers.IO in viewModelScope, and finishing callbacks are
 * switched to Main.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.cctv.data.model.StorageEvent
import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import com.garnelio.robot.cctv.utils.allStoragePath
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class UsbExportViewModel(private val storageManager: StorageManager) : ViewModel() {

    /**
     * Each change replaces the whole UsbExportUiState through update, so collectors always see a
     * complete snapshot.
     */
    val _state = MutableStateFlow(UsbExportUiState())
    val state: StateFlow<UsbExportUiState> = _state

    // Initial location for the system folder picker; the dialog launches it on each emission.
    val _safRequest = MutableSharedFlow<Uri?>()
    val safRequest: SharedFlow<Uri?> = _safRequest

    /**
     * Filled in before the picker is launched and read by onSafTreeSelected. That method clears
     * the create fields and the callback but leaves sources, the target path and the sub path as
     * they are.
     */
    var pendingSources: List<String> = emptyList()
    var pendingOnFinish: ((Boolean) -> Unit)? = null
    var pendingTargetPath = ""
    var pendingSubPath = ""
    var pendingCreateFolder: String? = null
    var pendingCreateParent = ""

    /**
     * Holds either a direct copy or the task launched after the picker, so cancelCopy can stop
     * both.
     */
    private var copyJob: Job? = null
    private val context: Context get() = GarnelioApp.instance

    init {
        viewModelScope.launch {
            storageManager.storageEvent.collect { event ->
                val before = _state.value.drives.map { it.path }.toSet()
                // A USB attach comes before its volume is mounted: wait for the new volume.
                if (event is StorageEvent.UsbAttached && !pollAppeared(before)) return@collect
                val drives = withContext(Dispatchers.IO) { context.allStoragePath().filter { !it.isInternal } }
                refreshDrivesState(this@UsbExportViewModel, drives)
            }
        }
    }

    /**
     * The sub path is kept so later picker handling can find it.
     */
    fun loadVolumes(context: Context, targetSubPath: String) {
        pendingSubPath = targetSubPath
        viewModelScope.launch(Dispatchers.IO) { loadVolumesTask(context, this@UsbExportViewModel, targetSubPath) }
    }

    fun applyVolumes(drives: List<StorageInfo>, targetSubPath: String) {
        _state.update { it.copy(drives = drives) }
        // With no drives the list is emptied and nothing gets selected.
        drives.firstOrNull()?.let { selectDrive(it, targetSubPath) }
    }

    // Browsing starts in the drive's targetSubPath folder when it exists, else at the drive root.
    fun selectDrive(drive: StorageInfo, targetSubPath: String) {
        // rootFolder is set to the drive root, which is where goPrevious stops.
        _state.update { it.copy(selectedDrivePath = drive.path, rootFolder = drive.path) }
        val sub = File(drive.path, targetSubPath)
        // For example, drive /storage/X with sub path "Export" opens /storage/X/Export only if
        // that folder exists; a blank sub path opens /storage/X.
        openFolder(if (targetSubPath.isNotBlank() && sub.isDirectory) sub.absolutePath else drive.path)
    }

    fun openFolder(path: String) {
        viewModelScope.launch(Dispatchers.IO) { openFolderTask(path, this@UsbExportViewModel) }
    }

    fun goPrevious() {
        val s = _state.value
        // Refuses to climb above the drive root. A path with no parent does nothing.
        if (s.currentFolder == s.rootFolder) return
        File(s.currentFolder).parent?.let { openFolder(it) }
    }

    fun createFolder(name: String) {
        // The state is captured on the calling thread, before the IO coroutine starts.
        val s = _state.value
        viewModelScope.launch(Dispatchers.IO) { createFolderCoroutine(s, name) }
    }

    fun startCopy(files: List<String>, onFinish: (Boolean) -> Unit) {
        // The target is read now, so browsing elsewhere during the copy does not change where
        // files go.
        val target = _state.value.currentFolder
        copyJob = viewModelScope.launch(Dispatchers.IO) { copyToTarget(this@UsbExportViewModel, target, files, onFinish) }
    }

    fun cancelCopy() {
        // Cancellation is cooperative: the copy loops check isActive only between files, so a file
        // already being copied finishes. copying turns false at once.
        copyJob?.cancel()
        copyJob = null
        _state.update { it.copy(copying = false) }
    }

    // Write probe: a folder some volumes report as writable may still refuse a new file.
    fun canReallyWrite(dir: File): Boolean = dir.isDirectory && runCatching {
        // A nanoTime name avoids clashing with an existing file. createNewFile returns false if
        // the file exists, and any exception gives false.
        val probe = File(dir, ".probe_${System.nanoTime()}")
        probe.createNewFile() && probe.delete()
    }.getOrDefault(false)

    suspend fun copyWithFile(target: File, sources: List<String>, onFinish: (Boolean) -> Unit) {
        // Mutable holder for the result, passed on to the finishing callback.
        val ok = Ref.BooleanRef()
        _state.update { it.copy(copying = true, progressDone = 0, progressTotal = sources.size) }
        try {
            // Each file lands in the target under its own name and overwrites any existing file,
            // so two sources with the same name leave only the later one.
            for ((i, src) in sources.withIndex()) {
                if (!currentCoroutineContext().isActive) break
                File(src).copyTo(File(target, File(src).name), overwrite = true)
                _state.update { it.copy(progressDone = i + 1) }
            }
            // A cancel during the loop makes the result false, even though the files copied before
            // it stay on the drive.
            ok.element = currentCoroutineContext().isActive
        } catch (e: IOException) {
            _state.update { it.copy(copying = false) }
            withContext(Dispatchers.Main) { copyWithFileFailed(onFinish) }
            return
        }
        _state.update { it.copy(copying = false) }
        withContext(Dispatchers.Main) { copyWithFileFinished(ok, sources, onFinish) }
    }

    suspend fun copyWithSaf(dir: DocumentFile, sources: List<String>, onFinish: (Boolean) -> Unit) {
        val ok = Ref.BooleanRef()
        _state.update { it.copy(copying = true, progressDone = 0, progressTotal = sources.size) }
        ok.element = runCatching {
            for ((i, src) in sources.withIndex()) {
                // A cancel, a failed createFile or a missing output stream all end the loop with
                // false. Documents already written stay, and any exception also gives false.
                if (!currentCoroutineContext().isActive) return@runCatching false
                val file = File(src)
                // A document with the same name is removed before the new one is created.
                dir.findFile(file.name)?.delete()
                val doc = dir.createFile("application/octet-stream", file.name) ?: return@runCatching false
                context.contentResolver.openOutputStream(doc.uri)?.use { out ->
                    file.inputStream().use { it.copyTo(out) }
                } ?: return@runCatching false
                _state.update { it.copy(progressDone = i + 1) }
            }
            true
        }.getOrDefault(false)
        _state.update { it.copy(copying = false) }
        withContext(Dispatchers.Main) { copyWithSafFinished(ok, sources, onFinish) }
    }

    // The drive root holding path, where the folder picker starts.
    fun safExportBasePath(path: String): String? =
        _state.value.drives.map { it.path }.firstOrNull { path == it || path.startsWith("$it/") }

    // The folder SAF writes into for path, when a granted tree covers it.
    fun safWriteBasePath(path: String): String? = if (resolveSafWriteDir(path) != null) path else null

    /**
     * Checks persisted write grants in order; the first tree covering path is walked one existing
     * folder per remaining segment. A missing segment returns null at once, without trying the
     * other grants.
     */
    fun resolveSafWriteDir(path: String): DocumentFile? {
        for (perm in context.contentResolver.persistedUriPermissions) {
            if (!perm.isWritePermission) continue
            val treePath = treeToPath(perm.uri) ?: continue
            if (path != treePath && !path.startsWith("$treePath/")) continue
            var doc = DocumentFile.fromTreeUri(context, perm.uri) ?: continue
            for (segment in path.removePrefix(treePath).split('/').filter { it.isNotEmpty() }) {
                doc = doc.findFile(segment)?.takeIf { it.isDirectory } ?: return null
            }
            return doc
        }
        return null
    }

    fun buildInitialTreeUri(path: String): Uri? {
        val root = safExportBasePath(path) ?: return null
        // The document id is the volume folder name, a colon and the path relative to it. Example:
        // root /storage/1234-ABCD with path /storage/1234-ABCD/Export/a gives
        // "1234-ABCD:Export/a".
        val docId = File(root).name + ":" + path.removePrefix(root).trimStart('/')
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, docId)
    }

    private fun treeToPath(uri: Uri): String? {
        // Splits the tree id at the first colon only; an id with no colon gives an empty relative
        // part, which means the volume root.
        val (volume, relative) = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2)
            .let { it[0] to it.getOrElse(1) { "" } }
        // The volume is matched to a known drive by folder name; a tree on an unlisted volume
        // gives null.
        val root = _state.value.drives.firstOrNull { File(it.path).name == volume }?.path ?: return null
        return if (relative.isEmpty()) root else File(root, relative).absolutePath
    }

    fun onSafTreeSelected(uri: Uri?) {
        // A null uri takes no grant, but the pending task is still launched with the values saved
        // earlier.
        uri?.let {
            context.contentResolver.takePersistableUriPermission(
                it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        // The pending values are copied into locals before the create fields and callback are
        // cleared, so the launched task keeps them.
        val createName = pendingCreateFolder
        val createParent = pendingCreateParent
        val onFinish = pendingOnFinish
        val target = pendingTargetPath
        val sources = pendingSources
        pendingCreateFolder = null
        pendingCreateParent = ""
        pendingOnFinish = null
        // Stored in copyJob so cancelCopy can stop this task as well.
        copyJob = viewModelScope.launch(Dispatchers.IO) {
            safTreeSelectedTask(createName, createParent, this@UsbExportViewModel, onFinish, target, sources)
        }
    }

    companion object {
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    }
}
