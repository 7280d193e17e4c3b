/*
 * Removes the given observer from the owner's lifecycle when disposed, so the observer's
 * registration ends when the disposable effect leaves composition.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
