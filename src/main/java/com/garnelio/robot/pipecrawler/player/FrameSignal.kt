/*
 * Result of FrameHeartbeatGate.onFrame, which sets heartbeat whenever it sets firstFrame.
 */
package com.garnelio.robot.pipecrawler.player

internal data class FrameSignal(
    val firstFrame: Boolean,
    val heartbeat: Boolean,
)
