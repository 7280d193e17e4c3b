package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * PACP 项目配置规格
 */
@Serializable
data class PacpProjectSpec(
    val name: String,
    val sid: String
)
