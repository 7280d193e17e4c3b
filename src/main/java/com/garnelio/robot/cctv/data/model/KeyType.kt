/*
 * Annotation whose companion holds Int direction codes: 0 for centre, 1–4 for straight directions
 * and 5–8 for diagonals.
 */
package com.garnelio.robot.cctv.data.model

/**
 * SOURCE retention keeps this annotation out of compiled output, so it exists only in source.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class KeyType {
    companion object {
        const val CENTRE: Int = 0
        const val UP: Int = 1 //上
        const val DOWN: Int = 2 //下
        const val LEFT: Int = 3 //左
        const val RIGHT: Int = 4 //右
        const val UP_RIGHT: Int = 5 //右上
        const val UP_LEFT: Int = 6 //左上
        const val DOWN_RIGHT: Int = 7 //右下
        const val DOWN_LEFT: Int = 8 //左下
    }
}
