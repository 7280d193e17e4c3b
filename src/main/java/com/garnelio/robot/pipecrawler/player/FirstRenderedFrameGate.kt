package com.garnelio.robot.pipecrawler.player

/**
 * Tracks whether the current session has rendered its first frame.
 */
internal class FirstRenderedFrameGate {
    private var displayed = false

    /** @return true only for the first rendered frame in the current session. */
    fun onFrameRendered(): Boolean {
        if (displayed) return false
        displayed = true
        return true
    }

    /**
     * Call when a new session begins so its next frame counts as first again.
     */
    fun reset() {
        displayed = false
    }
}
