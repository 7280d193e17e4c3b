package com.garnelio.robot.cctv.ui.screens.main

/**
 * Crane (camera lift) commands the lift buttons hand to GamepadManager.sendKeyEvent: up, down and
 * idle, as CctvUtil.setCrawlerCrane takes them.
 */
object LitePacket {
    const val SYS_D_CAM_VERT_IDL = 0
    const val SYS_D_CAM_VERT_INC = 1
    const val SYS_D_CAM_VERT_DEC = 2
}
