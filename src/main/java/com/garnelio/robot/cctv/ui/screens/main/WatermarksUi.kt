/*
 * An endless Unit tick stream that never completes; only cancelling collection stops it.
 */
package com.garnelio.robot.cctv.ui.screens.main

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.watermarksUi() {
    // 立即发出一次，之后每隔 1 秒再发出一次。
    while (true) {
        emit(Unit)
        delay(1000)
    }
}
