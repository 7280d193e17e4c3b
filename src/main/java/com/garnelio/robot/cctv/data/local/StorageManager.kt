/*
 * Carries storage events to collectors through a hot shared flow: emitEvent pushes them, and
 * storageEvent exposes them read-only.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.StorageEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class StorageManager {

    /**
     * Subscribers joining later miss earlier events, and one slot buffers an event for slow
     * collectors.
     */
    private val _storageEvent = MutableSharedFlow<StorageEvent>(
        replay = 0, // 新订阅不需要回放历史通知
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val storageEvent: SharedFlow<StorageEvent> = _storageEvent.asSharedFlow()

    /**
     * tryEmit 是非阻塞的，缓冲区满时丢弃最旧的事件
     */
    fun emitEvent(event: StorageEvent) {
        _storageEvent.tryEmit(event)
    }

}
