/*
 * Builds a playback session bound to the events sink it is given.
 */
package com.garnelio.robot.pipecrawler.player

internal interface SerializedPlaybackSessionFactory<T : Any> {
    fun create(events: PlaybackSessionEvents): SerializedPlaybackSession<T>
}
