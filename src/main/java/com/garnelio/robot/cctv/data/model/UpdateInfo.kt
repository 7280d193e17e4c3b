/*
 * Plain holder for an update file's path with its version name and code.
 */
package com.garnelio.robot.cctv.data.model

data class UpdateInfo(
    val filePath: String,
    val versionName: String,
    val versionCode: Long
)
