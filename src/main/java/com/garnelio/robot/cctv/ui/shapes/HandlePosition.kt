package com.garnelio.robot.cctv.ui.shapes

/**
 * 柄的位置
 */
enum class HandlePosition {
    /**
     * Picks which edge CustomHandleCard pads by handleSize.
     */
    Top,    // 顶部有柄
    Bottom, // 底部有柄
    Left,   // 左侧有柄
    Right   // 右侧有柄
}
