package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hides the system bars of the dialog window that hosts this view; outside a dialog it does
 * nothing.
 */
@Composable
fun View.HideBar() {
    // Keyed on this view, so the bars are hidden once per view rather than on every recomposition.
    DisposableEffect(this) {
        val parent = this@HideBar.parent
        if (parent is DialogWindowProvider) {
            val window = parent.window
            window?.let{
                // Create an instance of WindowInsetsControllerCompat for the dialog's window
                val insetsController = WindowInsetsControllerCompat(it, this@HideBar)

                // Hide both the status bar and navigation bar
                insetsController.hide(WindowInsetsCompat.Type.systemBars())

                // Set the behavior for how system bars will be shown when the user swipes:
                // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE allows the system bars to reappear temporarily if the user swipes from the edge.
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Nothing is restored on dispose, so the window keeps its bars hidden.
        onDispose { }
    }
}
