package com.garnelio.robot.cctv.ui.screens.main

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import com.garnelio.robot.cctv.data.model.UpdateInfo

/**
 * 用 data class 和不可变的 copy 来描述 UI 状态
 */
data class MainState(
    val isShowBack: Boolean = false,
    val isRecoded: Boolean = false,
    val recordTime: Long = 0L,
    val playing: Boolean = false, // 当前是否正在播放
    val pauseRecord: Boolean = false, // 是否暂停录制
    val fullScreened: Boolean = false, // 是否处于全屏模式
    val lastPicturePath: String? = null, // 最近一张拍照/录像生成的缩略图路径
    val photoPreviewPath: String? = null, // 图片/视频预览弹窗中显示的文件路径
    val tfCardPath: String? = null, // TF 卡（外部存储）的路径
    val storageList: List<StorageInfo> = emptyList(), // 外部存储可用分区列表
    val showStorage: StorageInfo? = null,
    val screenRate: Float = 1.6f, // 屏幕比例
    val isHandler: Boolean = true,

    val scaleBack: Float = 1f,
    val offsetBack: Offset = Offset.Infinite,

    val swapped: Boolean = false,
    val enhancLight: Int = 0,
    val defogSwitch: Boolean = false,
    val fps: Int = 25,
    val videoTipShow: Int = -1,
    val videoPath: String? = null,
    val zoom: Float = 0f,
    val zoomMax: Int = 10,
    val opticalZoomMax: Int = 10,
    val takePhotoType: Int = 0,
    val takePhotoToken:Int=0,
    val waterBmp: Bitmap? = null, // 实时水印图
    val waterBmpToken: Int = 0, // 水印图的变更标记，用于检测引用变化
    // 待处理的更新信息（为 null 表示无）
    val pendingUpdate: UpdateInfo? = null,
    val isClosePower: Boolean = false,

    val showEmergencyPressedDialog: Boolean = false,
    val showEmergencyReleasedDialog: Boolean = false,
    val showEmergencyPressedTip: Boolean = false,
    val showEmergencyCrawlerTip: Boolean = false,
    val emergencyProcessing: Boolean = false,
    val cruised: Boolean = false,

    )
