package com.garnelio.robot.pipecrawler.player

/**
 * Callback interface for video playback events.
 *
 * Implement this interface to react to video frames, size changes, and errors.
 */
interface PlaybackListener {
  /**
   * Called when video frame dimensions are determined.
   *
   * @param width Video frame width in pixels
   * @param height Video frame height in pixels
   */
  fun onVideoSize(width: Int, height: Int)
  
  /**
   * Called for each rendered video frame.
   */
  fun onFrame()
  
  /**
   * Called when a playback error occurs.
   *
   * @param message Error message
   */
  fun onError(message: String)
}
