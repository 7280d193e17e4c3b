package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

/** 升降标定位置：最低/最高。*/
enum class LiftCalibrationPos(val code: Int) { Lowest(1), Highest(2) }
