/*
 * Plays one stream per session through an EasyPlayerClient that draws onto the given Surface,
 * turning its result codes into PlaybackSessionEvents calls. start may succeed only once: it
 * builds the client, stores it, and drops and stops it again if starting throws. close sets the
 * shared closed flag once and stops any stored client. Results reach a ResultReceiver bound to the
 * main looper, so the closed check inside it drops events that arrive after close. The factory
 * creates a fresh session for each events sink.
 */
package com.garnelio.robot.pipecrawler.player

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import org.easydarwin.video.EasyPlayerClient

/**
 * Plays a single stream through EasyPlayer onto a [Surface]. Player events are ignored once the
 * session is closed.
 */
internal class EasyPlayerSession(
    context: Context,
    private val events: PlaybackSessionEvents,
) : SerializedPlaybackSession<Surface> {

    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    private var player: EasyPlayerClient? = null

    override fun start(url: String, target: Surface) {
        check(!closed.get()) { "EasyPlayer session is closed" }
        check(player == null) { "EasyPlayer session already started" }

        val eventHandler = object : ResultReceiver(mainHandler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // The flag is atomic because close may run on another thread, so results delivered
                // after close are ignored here.
                if (closed.get()) return
                when (resultCode) {
                    EVENT_VIDEO_DECODER_INFO -> resultData?.let {
                        events.onVideoSize(
                            width = it.getInt("extra-video-width"),
                            height = it.getInt("extra-video-height"),
                        )
                    }
                    // Result codes reported for a decoded frame.
                    1,
                    559241 -> events.onFrame()
                    // Uses a fixed message when the bundle or its message entry is missing.
                    EVENT_ERROR ->
                        events.onError(resultData?.getString("event-msg") ?: "EasyPlayer stream error")
                }
            }
        }

        val client = EasyPlayerClient(
            applicationContext,
            EASY_PLAYER_KEY,
            target,
            eventHandler,
        )
        player = client

        // On failure the client is forgotten and stopped, with any stop error swallowed, and the
        // error is reported only while the session is still open.
        runCatching {
            client.start(url, 0)
        }.onFailure { failure ->
            player = null
            runCatching { client.stop() }
            if (!closed.get()) {
                events.onError(failure.message ?: "Failed to start EasyPlayer")
            }
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent, so only the first call stops the player.
        if (!closed.compareAndSet(false, true)) return
        val activePlayer = player
        player = null
        activePlayer?.stop()
    }

    companion object {
        private const val EVENT_VIDEO_DECODER_INFO = 2
        private const val EVENT_ERROR = 4
    }
}

internal class EasyPlayerSessionFactory(
    private val context: Context,
) : SerializedPlaybackSessionFactory<Surface> {
    override fun create(events: PlaybackSessionEvents): SerializedPlaybackSession<Surface> =
        EasyPlayerSession(context, events)
}
