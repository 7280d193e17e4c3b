package com.garnelio.robot.cctv.data.local

/**
 * 离线固件 bin 抽象。
 *
 * @param path 完整路径
 * @param fileName 仅文件名
 * @param module 推断的固件模块
 * @param version 从文件名 `-upgrade` 之前最后一个 `-` 之后的部分提取，如 `X-1.0.8-upgrade.bin` → `1.0.8`
 * @param lastModified 文件最后修改时间（ms），同模块内列表按此倒序
 */
data class FirmwareBin(
    val path: String,
    val fileName: String,
    val module: FirmwareModule,
    val version: String,
    val lastModified: Long
)
