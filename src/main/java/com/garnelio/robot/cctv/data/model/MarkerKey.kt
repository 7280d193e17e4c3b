/*
 * Defines the string keys that name each metadata marker field, plus ORDER, a fixed sequence of
 * those keys; the annotation is kept only in source, so the constants are its only compiled
 * content.
 */
package com.garnelio.robot.cctv.data.model

/**
 * Marker key 常量
 * 用于标识不同类型的元数据字段
 */
@Retention(AnnotationRetention.SOURCE)
annotation class MarkerKey {
    /**
     * ORDER lists all nine constants once each, so a new key must be added in both places.
     */
    companion object {
        const val LOGO = "logo"
        const val CUSTOM1 = "custom1"
        const val CUSTOM2 = "custom2"
        const val INSPECTION = "inspection"
        const val DATE = "date"
        const val DISTANCE = "distance"
        const val SPEED = "speed"
        const val ANTIPARTICLES = "pan_tilt_angles"
        const val UP_DIRECTION = "up_direction"

        /**
         * Marker 顺序
         */
        val ORDER = listOf(
            LOGO,
            CUSTOM1,
            CUSTOM2,
            INSPECTION,
            DATE,
            DISTANCE,
            SPEED,
            ANTIPARTICLES,
            UP_DIRECTION
        )
    }
}
