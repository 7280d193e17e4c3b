/*
 * Collects a flow of optional URIs and starts the activity result launcher once per emitted value,
 * null included.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import kotlinx.coroutines.flow.FlowCollector

private class SafLauncherCollector(
    private val safLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
) : FlowCollector<Uri?> {
    override suspend fun emit(value: Uri?) {
        safLauncher.launch(value)
    }
}
