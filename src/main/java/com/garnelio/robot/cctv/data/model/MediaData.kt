package com.garnelio.robot.cctv.data.model

/**
 * 媒体文件数据模型
 * 用于表示本地媒体文件信息
 */
data class MediaData(
    val name: String,
    val path: String,
    val type: Boolean,
    val size: Long,
    val resolution: String = "1920*1080",
    val selected: Boolean = false,
    val checked: Boolean = false
)
