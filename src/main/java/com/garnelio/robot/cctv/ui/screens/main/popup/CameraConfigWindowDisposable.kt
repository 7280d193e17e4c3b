/*
 * Removes the given lifecycle observer from the owner's lifecycle when a Compose DisposableEffect
 * is disposed, logging first.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.garnelio.robot.pipecrawler.utils.LogPlus

class CameraConfigWindowDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        LogPlus.w("当前的状态===lifecycleOwner退出")
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
