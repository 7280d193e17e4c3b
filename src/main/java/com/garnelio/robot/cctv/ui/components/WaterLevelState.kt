package com.garnelio.robot.cctv.ui.components

/**
 * 水位测量状态
 */
enum class WaterLevelState {
    /** 等待第一个点 */
    WAITING_P1,
    /** 等待第二个点 */
    WAITING_P2,
    /** 等待第三个点 */
    WAITING_P3,
    /** 测量完成 */
    RESULT
}
