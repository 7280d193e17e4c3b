/*
 * Turns frame timestamps into FrameSignal values using two atomics, so concurrent callers agree on
 * which call gets each signal without locking.
 */
package com.garnelio.robot.pipecrawler.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Coalesces decoder frame callbacks: the first frame always signals, later frames signal a heartbeat
 * at most once per interval.
 */
internal class FrameHeartbeatGate(
    private val heartbeatIntervalNanos: Long = 1_000_000_000L,
) {
    private val hasReceivedFrame = AtomicBoolean(false)
    private val lastHeartbeatNanos = AtomicLong(0L)

    fun onFrame(nowNanos: Long): FrameSignal {
        if (hasReceivedFrame.compareAndSet(false, true)) {
            lastHeartbeatNanos.set(nowNanos)
            return FrameSignal(firstFrame = true, heartbeat = true)
        }

        while (true) {
            val previous = lastHeartbeatNanos.get()
            // A time earlier than the last heartbeat fails this test and counts as due; with a 1 s
            // interval and the last heartbeat at 5 s, 5.4 s gives no heartbeat and 6 s gives one.
            if (nowNanos >= previous && nowNanos - previous < heartbeatIntervalNanos) {
                return FrameSignal(firstFrame = false, heartbeat = false)
            }
            // If another thread moved the timestamp first, the loop rereads it and decides again.
            if (lastHeartbeatNanos.compareAndSet(previous, nowNanos)) {
                return FrameSignal(firstFrame = false, heartbeat = true)
            }
        }
    }
}
