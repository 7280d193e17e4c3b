/*
 * Keeps only the newest resource and target until a positive size arrives, then configures that
 * resource with the size and hands its target to deliver. Targets replaced before delivery, or
 * dropped by closePending, are closed.
 */
package com.garnelio.robot.pipecrawler.player

/**
 * Holds a pending playback target and delivers it only after the resource has
 * been configured with a positive size.
 */
internal class OwnedDecodeTargetHandoff<Resource, Target>(
  private val configure: (Resource, Int, Int) -> Unit,
  private val deliver: (OwnedPlaybackTarget<Target>) -> Unit,
) {
  private data class Pending<out Resource, Target>(
    val resource: Resource,
    val target: OwnedPlaybackTarget<Target>,
  )

  private var pending: Pending<Resource, Target>? = null

  fun replace(resource: Resource, target: OwnedPlaybackTarget<Target>) {
    val previous = pending
    pending = Pending(resource, target)
    previous?.target?.close()
  }

  @Suppress("TooGenericExceptionCaught")
  fun onSizeChanged(width: Int, height: Int) {
    if (width <= 0 || height <= 0) return

    val current = pending ?: return
    configure(current.resource, width, height)
    // Cleared before delivery, so a target closed after a failed deliver is not left pending.
    pending = null

    try {
      deliver(current.target)
    } catch (throwable: Throwable) {
      current.target.close()
      throw throwable
    }
  }

  fun closePending() {
    val current = pending
    pending = null
    current?.target?.close()
  }
}
