package com.garnelio.robot.pipecrawler.player

/**
 * Holds one decode-owned resource for the current playback session.
 *
 * [owns] reports whether a given resource is the one currently held.
 */
internal class CurrentDecodeResource<T : Any> {
    var value: T? = null
        private set

    /**
     * Replaces any held resource without releasing it; null empties the holder like clear.
     */
    fun replace(resource: T?) {
        value = resource
    }

    fun clear() {
        value = null
    }

    /**
     * Identity check, so an equal but distinct instance is not owned; null is never owned.
     */
    fun owns(resource: T?): Boolean = resource != null && resource === value
}
