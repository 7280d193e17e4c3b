/*
 * Describes a video's stream properties as a kotlinx.serialization model in which every value is
 * optional.
 */
package com.garnelio.robot.cctv.data.model

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a field missing from the decoded input becomes null instead
 * of causing an error.
 */
@Serializable
data class Video(
    val bitrate: Int? = null,
    val codec: String? = null,
    val duration: Int? = null,
    val format: String? = null,
    val fps: Int? = null,
    val height: Int? = null,
    val number_of_frames: Int? = null,
    val sar: Int? = null,
    val size: Int? = null,
    val width: Int? = null
)
