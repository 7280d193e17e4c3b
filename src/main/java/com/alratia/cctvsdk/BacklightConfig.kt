/*
 * Groups backlight settings: on/off flag, mode, and optional custom area.
 */
package com.alratia.cctvsdk

data class BacklightConfig(
    val enable: Boolean, // 背光是否启用
    val mode: String, // 模式
    val custom: BacklightCustomConfig? // 自定义配置
)
