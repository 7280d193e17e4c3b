/*
 * Abstracts where playback command lambdas run, and shutting that runner down.
 */
package com.garnelio.robot.pipecrawler.player

/**
 * Executes playback commands.
 */
internal interface PlaybackCommandExecutor {
  fun execute(command: () -> Unit)
  fun shutdown()
}
