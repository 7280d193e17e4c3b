package com.garnelio.robot.pipecrawler.player

/**
 * Configures and delivers the first render target that reports a positive size, once until [reset].
 */
internal class DecodeSurfaceHandoff<T : Any>(
    private val configure: (T, Int, Int) -> Unit,
    private val deliver: (T) -> Unit,
) {
    private var delivered = false

    fun onSizeChanged(target: T, width: Int, height: Int) {
        // Zero or negative sizes are ignored, so a target is handed over only once it has a real
        // size.
        if (delivered || width <= 0 || height <= 0) return

        configure(target, width, height)
        deliver(target)
        // Set after deliver, so if configure or deliver throws, the next size change tries again.
        delivered = true
    }

    fun reset() {
        delivered = false
    }
}
