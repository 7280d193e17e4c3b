/*
 * Unit tests, with no Android runner, of the playback rules: SerializedPlaybackCoordinator driven
 * with fake sessions and executors, and the two frame gates. The first test runs commands inline
 * and logs each start, close and target release, then checks their exact order. The second queues
 * commands and runs them by hand to check that a session kept through an off and on still reports
 * frames. The gate tests feed plain nanosecond timestamps.
 */
package com.garnelio.robot.pipecrawler.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {

    @Test
    fun coordinatorClosesTheOldDecoderBeforeStartingTheNext() {
        val log = mutableListOf<String>()
        var open = 0
        val factory = object : SerializedPlaybackSessionFactory<String> {
            override fun create(events: PlaybackSessionEvents) = object : SerializedPlaybackSession<String> {
                override fun start(url: String, target: String) {
                    open++
                    assertEquals(1, open)
                    log += "start $url on $target"
                }

                override fun close() {
                    open--
                    log += "close"
                }
            }
        }
        val listener = object : PlaybackListener {
            override fun onVideoSize(width: Int, height: Int) {}
            override fun onFrame() {}
            // Any playback error reported through the listener fails the test.
            override fun onError(message: String) = throw AssertionError(message)
        }
        val inline = object : PlaybackCommandExecutor {
            // Runs each command at once on the caller's thread, so the log is complete when
            // update() or close() returns.
            override fun execute(command: () -> Unit) = command()
            override fun shutdown() {}
        }
        val coordinator = SerializedPlaybackCoordinator(listener, factory, inline)
        // The lambda is the release for its surface; it shows in the log only when the coordinator
        // lets go of that target.
        val first = OwnedPlaybackTarget("surface1") { log += "release surface1" }
        val second = OwnedPlaybackTarget("surface2") { log += "release surface2" }

        coordinator.update("rtsp://a", first, true)
        // Same target with a new URL: the session is closed and started again, and the surface is
        // kept.
        coordinator.update("rtsp://b", first, true)
        // A new target: the old session closes, surface1 is released, then the session starts on
        // surface2.
        coordinator.update("rtsp://b", second, true)
        // Closing ends the session and releases the current target, the last two log entries.
        coordinator.close()

        assertEquals(
            listOf(
                "start rtsp://a on surface1", "close",
                "start rtsp://b on surface1", "close", "release surface1",
                "start rtsp://b on surface2", "close", "release surface2",
            ),
            log,
        )
    }

    @Test
    fun aSessionKeptThroughOffAndOnStillDeliversItsFrames() {
        var sessionEvents: PlaybackSessionEvents? = null
        var frames = 0
        val factory = object : SerializedPlaybackSessionFactory<String> {
            override fun create(events: PlaybackSessionEvents): SerializedPlaybackSession<String> {
                // Keeps the events the coordinator passed in, so the test can later send a frame
                // as the session would.
                sessionEvents = events
                return object : SerializedPlaybackSession<String> {
                    override fun start(url: String, target: String) {}
                    override fun close() {}
                }
            }
        }
        val listener = object : PlaybackListener {
            override fun onVideoSize(width: Int, height: Int) {}
            override fun onFrame() { frames++ }
            override fun onError(message: String) = throw AssertionError(message)
        }
        val queued = mutableListOf<() -> Unit>()
        val deferred = object : PlaybackCommandExecutor {
            // Queues commands instead of running them, so the test picks when each one runs.
            override fun execute(command: () -> Unit) { queued += command }
            override fun shutdown() {}
        }
        val coordinator = SerializedPlaybackCoordinator(listener, factory, deferred)
        val surface = OwnedPlaybackTarget("surface") {}
        coordinator.update("rtsp://a", surface, true)
        queued.removeAt(0)()
        // Off and on again before the drain runs: the same session is kept.
        coordinator.update("rtsp://a", surface, false)
        coordinator.update("rtsp://a", surface, true)
        queued.removeAt(0)()
        // A frame sent through the kept session's events must reach the listener once.
        sessionEvents!!.onFrame()
        assertEquals(1, frames)
    }

    @Test
    fun heartbeatAtMostOncePerInterval() {
        // Interval 1000 ns: 5000 is the first frame and a heartbeat; 5999 is 999 ns later, so
        // neither; 6000 is exactly 1000 ns later, so a heartbeat again.
        val gate = FrameHeartbeatGate(heartbeatIntervalNanos = 1_000L)
        assertEquals(FrameSignal(firstFrame = true, heartbeat = true), gate.onFrame(5_000L))
        assertEquals(FrameSignal(firstFrame = false, heartbeat = false), gate.onFrame(5_999L))
        assertEquals(FrameSignal(firstFrame = false, heartbeat = true), gate.onFrame(6_000L))
    }

    @Test
    fun firstRenderedFrameOncePerSession() {
        val gate = FirstRenderedFrameGate()
        // Only the first render counts until reset(), after which the next render counts again.
        assertTrue(gate.onFrameRendered())
        assertFalse(gate.onFrameRendered())
        gate.reset()
        assertTrue(gate.onFrameRendered())
    }
}
