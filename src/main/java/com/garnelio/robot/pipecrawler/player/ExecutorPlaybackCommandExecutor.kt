/*
 * Implements PlaybackCommandExecutor by queuing each command on one dedicated thread, so commands
 * never overlap. shutdown rejects new commands while already queued ones still run.
 */
package com.garnelio.robot.pipecrawler.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ExecutorPlaybackCommandExecutor(
    threadName: String,
) : PlaybackCommandExecutor {
    // A single named thread runs commands in submission order.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, threadName)
    }

    override fun execute(command: () -> Unit) {
        executor.execute { command() }
    }

    override fun shutdown() {
        executor.shutdown()
    }
}
