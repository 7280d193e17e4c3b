/*
 * Cleanup object for a DisposableEffect: dispose logs and detaches the observer, so it stops
 * receiving lifecycle events from that owner once the effect ends.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.garnelio.robot.pipecrawler.utils.LogPlus

/**
 * 离开组合时移除生命周期观察者
 */
class MaintenanceContentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        LogPlus.w("当前的状态===lifecycleOwner退出")
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
