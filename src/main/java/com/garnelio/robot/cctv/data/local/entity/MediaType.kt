/*
 * Kinds of stored media, used by InspectionWithMedia to tell pictures from videos.
 */
package com.garnelio.robot.cctv.data.local.entity

enum class MediaType {
    IMAGE,
    VIDEO
}
