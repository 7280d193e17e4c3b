package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * MACP 项目配置规格
 */
@Serializable
data class MacpProjectSpec(
    val name: String,
    val sid: String
)
