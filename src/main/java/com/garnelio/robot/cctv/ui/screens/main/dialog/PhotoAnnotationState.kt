/*
 * Keeps photo marks in Compose snapshot lists with undo and redo, and renders them onto a copy of
 * the photo. The two lists act as stacks: undo moves the last mark from marks to undone, and redo
 * moves it back. export captures the current marks at once and returns a renderer that can be
 * called later.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 拍照标注状态：[export] 把「原图 + 标注」合成一张图。
 * 原图不因标注被改动——标注画在副本上。
 */
class PhotoAnnotationState(val photo: Bitmap) {
    val marks: SnapshotStateList<PhotoMark> = mutableStateListOf<PhotoMark>()
    private val undone = mutableStateListOf<PhotoMark>()

    val canUndo get() = marks.isNotEmpty()
    val canRedo get() = undone.isNotEmpty()

    fun add(mark: PhotoMark) {
        marks += mark
        // A new mark clears the redo history, so redo can never reinsert a mark on top of marks
        // drawn after it was undone.
        undone.clear()
    }

    fun addText(point: Offset, text: String, color: Color) {
        val content = text.trim()
        // Text that is blank after trimming is dropped. A kept text mark stores one anchor point.
        if (content.isNotBlank()) add(PhotoMark(PhotoTool.TEXT, color, listOf(point), content))
    }

    fun undo() {
        if (canUndo) undone += marks.removeAt(marks.lastIndex)
    }

    fun redo() {
        if (canRedo) marks += undone.removeAt(undone.lastIndex)
    }

    /**
     * 取当前标注的快照，返回的函数合成「原图 + 标注」，得到 ARGB_8888 位图。
     * 调用方负责 recycle；合成失败时副本会被回收。
     */
    fun export(): () -> Bitmap {
        // Copying now means later add, undo or redo calls do not change what the returned function
        // draws.
        val snapshot = marks.toList()
        return {
            // The mutable ARGB_8888 copy is the drawing target.
            val out = requireNotNull(photo.copy(Bitmap.Config.ARGB_8888, true))
            try {
                val drawer = CanvasDrawScope()
                // Density 1 and a size equal to the bitmap's pixel size make one draw unit equal
                // one bitmap pixel.
                drawer.draw(
                    Density(1f),
                    LayoutDirection.Ltr,
                    Canvas(out.asImageBitmap()),
                    Size(photo.width.toFloat(), photo.height.toFloat())
                ) {
                    snapshot.forEach { drawer.drawPhotoMark(it, photo.width) }
                }
                out
            } catch (e: Throwable) {
                // The copy is freed before rethrowing, so a failed render does not leak the
                // bitmap.
                out.recycle()
                throw e
            }
        }
    }
}
