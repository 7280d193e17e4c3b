package com.garnelio.robot.cctv.ui.screens.main

// 主屏View事件
sealed class MainViewEvent {
    // 录像
    object GoRecordEvent : MainViewEvent()


    // 错误消息
    data class ErrorMessage(val message: String) : MainViewEvent()

    // 录制视频
    data class RecordVideo(val path: String?) : MainViewEvent()

    // 拍照
    data class TakePhoto(val type: Int = 0,val token: Int = 0) : MainViewEvent()

    // 水坑
    data class WaterLevel(val showed: Boolean = false,val level: Int = 800) : MainViewEvent()
}
