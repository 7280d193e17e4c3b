package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * Multipart 上传开始响应
 */
@Serializable
data class MultipartStartResponse(
    val uploadId: String
)
