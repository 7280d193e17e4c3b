package com.garnelio.robot.pipecrawler.player

/**
 * After a failed start the coordinator still calls close, so close must handle a session that
 * never started.
 */
internal interface SerializedPlaybackSession<T : Any> {
    /** Starts decoding the given url onto the target. */
    fun start(url: String, target: T)

    /** Releases native playback resources. */
    fun close()
}
