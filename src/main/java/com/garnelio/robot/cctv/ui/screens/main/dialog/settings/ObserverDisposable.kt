/*
 * Acts as the cleanup result of a Compose disposable effect. On disposal it logs a warning,
 * detaches the given observer from the owner's lifecycle, then has the view model stop observing
 * brightness.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.garnelio.robot.pipecrawler.utils.LogPlus

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
instance: LifecycleEventObserver,
    private val model: PreferencesViewModel
) : DisposableEffectResult {
    private val observer = instance
    override fun dispose() {
        LogPlus.w("当前的状态===lifecycleOwner退出")
        // Removes the exact instance passed at construction, so the owner delivers no further
        // lifecycle events to it.
        lifecycleOwner.lifecycle.removeObserver(observer)
        model.stopObservingBrightness()
    }

}
