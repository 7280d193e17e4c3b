/*
 * Scans every subfolder of a project directory for mp4, avi, png and jpg files on a background
 * thread, then publishes a list of (folder path, media) pairs to Compose state on the main thread.
 * One folder is selected at a time, and its files are copied into fileStateList. The check,
 * action, display and delete methods all work on that copy. MediaState holds the screen flags:
 * selected folder, edit mode, page index, display type, pending action and the confirmation tip.
 * Export requests leave through a channel exposed as a flow.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.TimeUtils
import com.garnelio.robot.cctv.data.model.MediaData
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class MediaSheetViewModel : ViewModel() {

    /**
     * Each entry pairs a folder's absolute path with its files. Only the outer list is snapshot
     * state, so the removeIf calls in deleteFile change the inner lists without notifying Compose
     * by themselves.
     */
    val mediaListState = mutableStateListOf<Pair<String, MutableList<MediaData>>>()
    /**
     * Check flags live only here. Changes replace an element with a copy so the list reports the
     * change.
     */
    val fileStateList = mutableStateListOf<MediaData>()

    var mediaState by mutableStateOf(MediaState())
        private set

    //导出事件
    private val _exportRequest = Channel<List<String>>(Channel.BUFFERED)
    /**
     * Sent lists go through receiveAsFlow, so each one reaches a single collector and is not
     * replayed to later collectors.
     */
    val exportRequest: Flow<List<String>> = _exportRequest.receiveAsFlow()

    fun scanMedia() {
        // File listing and metadata decoding run on IO. Results are applied on Main further down.
        viewModelScope.launch(Dispatchers.IO) {
            val baseDir = File(INNERPATH, "Dsender/Project")
            // flatMapMerge handles folders concurrently, so emission order is not fixed. Empty
            // folders are dropped, and the rest are sorted newest first by parsing the folder name
            // with the English pattern "MMMM d, yyyy".
            val updateData =
                (baseDir.listFiles { file -> file.isDirectory } ?: emptyArray()).asFlow().flatMapMerge { file ->
                    flow<Pair<String, MutableList<MediaData>>> {
                        // Extension matching ignores case. If listFiles returns null, an empty
                        // list is emitted, which the later filter removes.
                        val list = file.listFiles { files ->
                            files.name.lowercase().endsWith(".mp4") ||
                                    files.name.lowercase()
                                        .endsWith(".avi") ||
                                    files.name.lowercase()
                                        .endsWith(".png") ||
                                    files.name.lowercase()
                                        .endsWith(".jpg")
                        }?.map { files ->
                            val isImage = files.name.lowercase().endsWith(".jpg") ||
                                    files.name.lowercase().endsWith(".png")
                            // The third argument is true for videos. displayImageClick treats true
                            // as video and false as image.
                            MediaData(
                                files.name,
                                files.absolutePath,
                                !isImage,
                                files.length(),
                                if (isImage) getImageResolution(
                                    files
                                ) else getVideoResolution(files),
                            )
                        }?.sortedByDescending {
                            // The sort key is the text between the last underscore and the
                            // extension, compared as a string in descending order. For example,
                            // "rec_0012.jpg" gives "0012", which sorts before "rec_0009.jpg". A
                            // name with no underscore uses its whole base name.
                            var s = it.name.substringAfterLast("_")
                            s = s.substringBeforeLast(".")
                            s
                        }?.toMutableList()
                        list?.let {
                            emit(Pair(file.absolutePath, it))
                        } ?: emit(Pair(file.absolutePath, mutableListOf()))
                    }
                }.filter { it.second.isNotEmpty() }.toList().sortedByDescending { pair ->
                    val mills =
                        TimeUtils.string2Millis(
                            File(pair.first).name,
                            SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
                        )
                    LogPlus.w("时间===>$mills")
                    mills
                }
            LogPlus.w("更新数据==>$updateData")
            // Snapshot lists and mediaState are only touched after switching to Main.
            withContext(Dispatchers.Main) {
                mediaListState.clear()
                mediaListState += updateData
                // The previous selection is kept if that folder still exists after the rescan,
                // otherwise the first folder is selected. If no folders remain, selectDir is not
                // called and fileStateList keeps its old contents.
                mediaListState.firstOrNull {
                    it.first == mediaState.dirSelect
                }?.also {
                    selectDir(it)
                } ?: also {
                    mediaListState.firstOrNull()?.also {
                        selectDir(it)
                    }
                }
            }

        }
    }

    private fun getImageResolution(file: File): String {
        val options = BitmapFactory.Options()
        // Only the header is read, so no pixel memory is allocated. The result is formatted as
        // "width*height".
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight
        return "$imageWidth*$imageHeight"
    }

    /**
     * Any failure, or missing width or height metadata, yields "0*0". The finally block releases
     * the retriever on every path.
     */
    private fun getVideoResolution(file: File): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            if (width != null && height != null) {
                "$width*$height"
            } else {
                "0*0"
            }
        } catch (e: Exception) {
            "0*0"
        } finally {
            retriever.release()
        }
    }

    /**
     * The MediaData instances are shared with the folder's inner list, but later copies made by
     * toggleCheck only replace elements in fileStateList.
     */
    fun selectDir(entity: Pair<String, MutableList<MediaData>>) {
        mediaState = mediaState.copy(dirSelect = entity.first)
        fileStateList.clear()
        fileStateList.addAll(entity.second)
    }

    fun switchEditModel() {
        mediaState = mediaState.copy(selected = !mediaState.selected)
    }

    fun toggleCheck(entity: MediaData) {
        // Matching is by path because copy() creates new instances, so identity would not match.
        // An unknown path is ignored.
        val index = fileStateList.indexOfFirst { it.path == entity.path }
        if (index != -1) {
            fileStateList[index] =
                fileStateList[index].copy(checked = !fileStateList[index].checked)
        }
    }

    fun selectPageIndex(index: Int) {
        mediaState = mediaState.copy(currPageIndex = index)
    }

    /**
     * For a video, the path is stored and displayType is set to 2. For an image, the index counts
     * only images. For example, with [video, A, B], clicking B gives currPageIndex 1 and
     * displayType 1.
     */
    fun displayImageClick(entity: MediaData) {
        if (entity.type) {
            mediaState = mediaState.copy(
                displayType = 2,
                videoPath = entity.path
            )
        } else {
            val index = fileStateList.filter {
                it.type.not()
            }.indexOfFirst { it.path == entity.path }
            if (index != -1) {
                mediaState = mediaState.copy(
                    currPageIndex = index,
                    displayType = 1
                )
            }
        }
    }

    /**
     * videoPath is cleared on every return. The default type is 0.
     */
    fun displayBack(type: Int = 0) {
        mediaState = mediaState.copy(
            displayType = type,
            videoPath = ""
        )
    }

    fun switchAction(type: Int) {
        mediaState = mediaState.copy(action = type)
    }

    fun applyAction() {
        // Action codes: 0 checks all files, 1 inverts every check, 2 opens the delete
        // confirmation, and 3 exports the checked paths.
        when (mediaState.action) {
            0 -> {
                for (i in fileStateList.indices) {
                    val checked = fileStateList[i].checked
                    // Files that are already checked are skipped, so unchanged elements are not
                    // replaced.
                    if (!checked) {
                        fileStateList[i] = fileStateList[i].copy(checked = true)
                    }
                }
            }

            1 -> {
                for (i in fileStateList.indices) {
                    fileStateList[i] =
                        fileStateList[i].copy(checked = !fileStateList[i].checked)
                }
            }

            2 -> {
                if (fileStateList.none { it.checked }) {
                    R.string.select_deleted.toast()
                    return
                }
                // Nothing is deleted here. The actual removal happens in deleteFile once the tip
                // is confirmed.
                tipShow(true)
            }

            3 -> {
                val list = fileStateList.filter {
                    it.checked
                }.map {
                    it.path
                }
                if (list.isEmpty()) {
                    R.string.export_no_file_selected.toast()
                    return
                }
                // trySend does not suspend, so it can be called from this non-suspending UI
                // handler.
                _exportRequest.trySend(list)
            }

        }
    }

    fun tipShow(b: Boolean) {
        mediaState = mediaState.copy(showTip = b)
    }

    /**
     * A checked file is removed from both lists if deleting it succeeds or if it no longer exists.
     * A file whose delete fails stays listed and checked, yet the success toast still appears.
     */
    fun deleteFile() {
        val list = fileStateList.filter { it.checked }
        if (list.isEmpty()) {
            tipShow(false)
            return
        }
        list.forEach {
            val file = File(it.path)
            if (file.exists()) {
                if (file.delete()) {
                    // This removal matches because the list holds the same instances taken from
                    // fileStateList. The inner folder list is matched by path instead, because its
                    // entries may be older copies made before toggleCheck.
                    fileStateList.remove(it)
                    mediaListState.firstOrNull { index ->
                        index.first == mediaState.dirSelect
                    }?.second?.removeIf { m ->
                        m.path == it.path
                    }
                }
            } else {
                fileStateList.remove(it)
                mediaListState.firstOrNull { index ->
                    index.first == mediaState.dirSelect
                }?.second?.removeIf { m ->
                    m.path == it.path
                }
            }
        }
        R.string.files_successfully_deleted.toast()
        // The tip is closed on every path, including when nothing was checked.
        tipShow(false)
    }

}
