/*
 * Adds a media row for an edited photo by copying the original photo's row with the new path.
 */
package com.garnelio.robot.cctv.ui.screens.main

/**
 * 照片编辑保存完成后统一登记新文件。
 *
 * 以原照片的 media 记录为模板，把保存后的照片路径作为新记录写入 media 表。
 */
internal suspend fun MainViewModel.registerEditedPhoto(
    path: String,
    originalPath: String
) {
    if (path == originalPath) return
    val editedPhotoEntity = dBao.queryVideoMediaEntity(originalPath)
        ?.copy(
            id = 0,
            path = path,
        )

    // If the original photo has no record, nothing is inserted.
    editedPhotoEntity?.let {
        dBao.insertMedia(it)
    }

}
