package com.garnelio.robot.pipecrawler.player

/**
 * Playback events of one session.
 */
internal interface PlaybackSessionEvents {
  /**
   * Same three callbacks as PlaybackListener, scoped to one session.
   */
  fun onVideoSize(width: Int, height: Int)
  fun onFrame()
  fun onError(message: String)
}
