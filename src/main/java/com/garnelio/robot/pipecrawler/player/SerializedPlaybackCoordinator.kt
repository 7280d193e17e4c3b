/*
 * Each update stores a numbered desired state and queues one drain task on the executor. The drain
 * snapshots that state, reconciles the single active session against it, and then closes retired
 * surfaces. It loops until no newer generation or retirement arrived meanwhile. Session callbacks
 * carry the generation they were created under and reach the listener only while that generation
 * still matches both the active and the desired state, so events from stale or replaced sessions
 * are dropped.
 */
package com.garnelio.robot.pipecrawler.player

/**
 * Coalesces desired playback state and guarantees that at most one hardware
 * decoder session is alive. A selection change first closes the old session,
 * then releases old surfaces, and only then creates/starts a replacement.
 */
internal class SerializedPlaybackCoordinator<T : Any>(
    private val listener: PlaybackListener,
    private val factory: SerializedPlaybackSessionFactory<T>,
    private val executor: PlaybackCommandExecutor,
) : AutoCloseable {
    /**
     * The generation grows by one on every accepted change, so the drain can tell whether desired
     * moved while it worked. Targets are compared by identity.
     */
    private data class DesiredPlayback<T : Any>(
        val generation: Long,
        val url: String,
        val target: OwnedPlaybackTarget<T>?,
        val enabled: Boolean,
    )

    private val lock = Any()
    private var desired = DesiredPlayback<T>(0L, "", null, false)
    /**
     * Targets no longer desired; the next drain closes them unless one has been selected again.
     */
    private val retiredTargets = mutableListOf<OwnedPlaybackTarget<T>>()

    /**
     * Cleared only under the lock once a drain confirms there is no pending work, so at most one
     * drain runs at a time.
     */
    private var drainScheduled = false
    /**
     * The active fields are touched only by drain and the methods it calls, which is why they are
     * read without the lock.
     */
    private var activeSession: SerializedPlaybackSession<T>? = null
    private var activeTarget: OwnedPlaybackTarget<T>? = null
    private var activeUrl = ""
    private var activeEventGeneration: Long? = null
    /**
     * Desired generation last matched to the active session; events pass only while it equals
     * desired.generation.
     */
    private var activeDesiredGeneration: Long? = null
    private var closed = false

    fun update(
        url: String,
        target: OwnedPlaybackTarget<T>?,
        enabled: Boolean,
    ) {
        // After close() the coordinator no longer takes ownership, so the target is closed here.
        val immediateClose = synchronized(lock) {
            if (closed) return@synchronized target

            val current = desired
            // An identical request returns from update without bumping the generation or
            // scheduling a drain.
            if (current.url == url && current.target === target && current.enabled == enabled) return
            if (current.target !== target) {
                current.target?.let(retiredTargets::add)
                // Re-selecting a target that was already retired rescues it from being closed.
                if (target != null) retiredTargets.removeAll { it === target }
            }
            desired = DesiredPlayback(current.generation + 1L, url, target, enabled)
            scheduleDrainLocked()
            null
        }
        immediateClose?.close()
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true

            val current = desired
            current.target?.let(retiredTargets::add)
            // An empty, disabled desired state makes the drain stop the session and close every
            // owned target.
            desired = DesiredPlayback(current.generation + 1L, "", null, false)
            scheduleDrainLocked()
        }
        executor.shutdown()
    }

    private fun scheduleDrainLocked() {
        if (drainScheduled) return

        drainScheduled = true
        try {
            executor.execute { drain() }
        } catch (exception: Throwable) {
            // Reset so that a later update can try scheduling again.
            drainScheduled = false
            throw exception
        }
    }

    private fun drain() {
        while (true) {
            val snapshot: DesiredPlayback<T>
            val releases: List<OwnedPlaybackTarget<T>>

            synchronized(lock) {
                snapshot = desired
                // The snapshot's own target is kept open, and duplicates are removed so each
                // surface closes once.
                releases = distinctTargets(retiredTargets.filterNot { it === snapshot.target })
                retiredTargets.clear()
            }

            reconcile(snapshot, releases)

            val finished = synchronized(lock) {
                // Loop again if update or close changed anything during reconcile.
                if (desired.generation != snapshot.generation || retiredTargets.isNotEmpty()) {
                    false
                } else {
                    drainScheduled = false
                    true
                }
            }
            if (finished) return
        }
    }

    private fun reconcile(
        snapshot: DesiredPlayback<T>,
        releases: List<OwnedPlaybackTarget<T>>,
    ) {
        val target = snapshot.target
        // For example, enabled with a blank url, or with no target, means no session.
        val wantsActive = snapshot.enabled && snapshot.url.isNotBlank() && target != null
        // Same-surface replacement is still serialized as close-before-create.
        val sessionNeedsRestart = activeSession != null &&
            (!wantsActive || activeUrl != snapshot.url || activeTarget !== target)

        if (sessionNeedsRestart) {
            // The old session is stopped before any surface is released, so it never decodes onto
            // a closed target.
            stopActiveSession()
        } else if (activeSession != null) {
            // No restart is needed, for example after a url change A→B→A coalesced into one
            // snapshot, so re-stamp the generation to keep events flowing.
            synchronized(lock) { activeDesiredGeneration = snapshot.generation }
        }

        for (retiredTarget in releases) retiredTarget.close()

        if (wantsActive && activeSession == null) {
            startSession(snapshot, requireNotNull(target))
        }
    }

    private fun startSession(
        snapshot: DesiredPlayback<T>,
        target: OwnedPlaybackTarget<T>,
    ) {
        val eventGeneration = snapshot.generation
        val shouldCreate = synchronized(lock) {
            // Desired may have moved since the snapshot; a stale session is not created.
            val current = isDesiredLocked(snapshot, target)
            if (current) {
                activeEventGeneration = eventGeneration
                activeDesiredGeneration = eventGeneration
            }
            current
        }
        if (!shouldCreate) return

        val session = try {
            factory.create(events(eventGeneration))
        } catch (exception: Throwable) {
            invalidateEvents(eventGeneration)
            listener.onError(exception.message ?: "Failed to create hardware decoder session")
            return
        }

        try {
            session.start(snapshot.url, target.value)
        } catch (exception: Throwable) {
            invalidateEvents(eventGeneration)
            session.close()
            listener.onError(exception.message ?: "Failed to start hardware decoder session")
            return
        }

        // update may run during start, so check again; a session that is no longer wanted is
        // closed at once.
        val accepted = synchronized(lock) {
            isDesiredLocked(snapshot, target) && activeEventGeneration == eventGeneration
        }
        if (accepted) {
            activeSession = session
            activeTarget = target
            activeUrl = snapshot.url
        } else {
            invalidateEvents(eventGeneration)
            session.close()
        }
    }

    private fun stopActiveSession() {
        synchronized(lock) {
            // Nulled first so callbacks fired during close are dropped.
            activeEventGeneration = null
        }
        val session = activeSession
        activeSession = null
        activeTarget = null
        activeUrl = ""
        session?.close()
    }

    private fun events(eventGeneration: Long): PlaybackSessionEvents {
        return object : PlaybackSessionEvents {
            override fun onVideoSize(width: Int, height: Int) {
                if (isCurrentEvent(eventGeneration)) {
                    listener.onVideoSize(width, height)
                }
            }

            override fun onFrame() {
                if (isCurrentEvent(eventGeneration)) {
                    listener.onFrame()
                }
            }

            override fun onError(message: String) {
                if (isCurrentEvent(eventGeneration)) {
                    listener.onError(message)
                }
            }
        }
    }

    private fun isCurrentEvent(eventGeneration: Long): Boolean {
        return synchronized(lock) {
            // Requires that the coordinator is open, the callback belongs to the active session,
            // and that session still matches the latest desired generation.
            !closed &&
                activeEventGeneration == eventGeneration &&
                desired.generation == activeDesiredGeneration
        }
    }

    private fun invalidateEvents(eventGeneration: Long) {
        synchronized(lock) {
            if (activeEventGeneration == eventGeneration) {
                activeEventGeneration = null
            }
        }
    }

    private fun isDesiredLocked(
        snapshot: DesiredPlayback<T>,
        target: OwnedPlaybackTarget<T>,
    ): Boolean {
        // Everything is rechecked against the live desired state under the lock.
        return !closed &&
            desired.generation == snapshot.generation &&
            desired.url == snapshot.url &&
            desired.target === target &&
            desired.enabled
    }

    private fun distinctTargets(
        targets: List<OwnedPlaybackTarget<T>>,
    ): List<OwnedPlaybackTarget<T>> {
        // Deduplicates by reference identity, keeping first-seen order.
        val distinct = ArrayList<OwnedPlaybackTarget<T>>()
        for (target in targets) {
            if (distinct.none { it === target }) distinct.add(target)
        }
        return distinct
    }
}
