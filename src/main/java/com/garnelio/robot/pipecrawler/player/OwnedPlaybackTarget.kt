package com.garnelio.robot.pipecrawler.player

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opaque playback destination plus the idempotent operation that releases it.
 */
class OwnedPlaybackTarget<T>(
  val value: T,
  private val releaseAction: () -> Unit,
) : AutoCloseable {
  /**
   * compareAndSet runs releaseAction at most once, even with concurrent close calls.
   */
  private val closed = AtomicBoolean(false)

  override fun close() {
    if (closed.compareAndSet(false, true)) {
      releaseAction()
    }
  }
}
