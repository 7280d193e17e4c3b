package com.garnelio.robot.cctv.utils

/**
 * Transport requested for bonding; AUTO leaves the choice to the stack.
 */
enum class BondTransport {
    AUTO,   // 自动选择
    BREDR,  // 强制经典蓝牙
    LE      // 强制低功耗蓝牙
}
