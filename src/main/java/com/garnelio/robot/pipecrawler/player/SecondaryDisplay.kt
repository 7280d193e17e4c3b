/*
 * Mirrors the selected camera stream onto an external presentation display while this composable
 * is in composition. A DisposableEffect registers a display listener, and each display event
 * schedules a coroutine that parses `dumpsys display` into a displayId-to-uniqueId map. It then
 * calls refresh, which picks a target output, tears down any old Presentation and builds a new one
 * hosting a ComposeView with RtspVideoView. SecondaryDisplayControl is the shared state: refresh
 * publishes the sorted output list and availability flag there, and the hosted content reads the
 * front/rear choice from it. Disposal cancels the pending refresh, unregisters the listener and
 * dismisses the presentation.
 */
package com.garnelio.robot.pipecrawler.player

import android.app.Presentation
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.pipecrawler.utils.EthernetPriority
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.blankj.utilcode.util.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinActivityViewModel

// Shows the selected camera stream on an external presentation display.
// The output is the only connected one, or the one whose key matches the
// configured externalDisplayKey.

@Composable
fun SecondaryDisplay(model: MainViewModel = koinActivityViewModel()) {
    // External output is supported only on RK platform.
    if (!EthernetPriority.isRkDevice()) return

    val ctx = LocalContext.current
    val compositionContext = rememberCompositionContext()
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    // Captured from the host view so the ComposeView placed on the other display can be given the
    // same owners, since it has no view-tree parent to find them from.
    val savedStateRegistryOwner = view.findViewTreeSavedStateRegistryOwner()
    val externalDisplayKey = model.configState.collectAsState().value.externalDisplayKey

    // Because externalDisplayKey is a key, changing it disposes this effect and reruns it, so the
    // output is torn down and picked again.
    DisposableEffect(ctx, lifecycleOwner, compositionContext, model, externalDisplayKey) {
        val dm = ctx.getSystemService(DisplayManager::class.java)!!
        var presentation: Presentation? = null
        var contentView: ComposeView? = null
        var refreshJob: Job? = null
        var outputKeys: Map<Int, String> = emptyMap()

        // Without a parsed uniqueId the key falls back to the id, e.g. displayId 2 becomes
        // "display:2".
        fun outputKey(display: Display): String = outputKeys[display.displayId] ?: "display:${display.displayId}"

        // Clears the flag, disposes the Compose content, then dismisses the window; both fields
        // are null-checked, so it also runs when nothing is shown.
        fun dismiss() {
            SecondaryDisplayControl.available = false
            contentView?.disposeComposition()
            contentView = null
            presentation?.dismiss()
            presentation = null
        }

        fun refresh() {
            // Excludes the built-in default display, invalid displays and displays that are off.
            val candidates = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                .filter { it.displayId != Display.DEFAULT_DISPLAY && it.isValid && it.state != Display.STATE_OFF }
            SecondaryDisplayControl.outputs.value = candidates
                .map { SecondaryDisplayControl.Output(outputKey(it)) }
                .sortedBy { it.key }

            // Order decides the winner: a lone candidate comes first and is used whatever the key;
            // with several candidates only a key match is used. Example: outputs A and B with key
            // B gives [B]; a lone output A with key B gives [A].
            val displays = listOfNotNull(
                candidates.singleOrNull(),
                candidates.firstOrNull { outputKey(it) == externalDisplayKey }
            )
            // If the presentation is already showing on a picked display, it is kept, so repeated
            // onDisplayChanged events do not recreate the view.
            if (
                displays.any { display ->
                    presentation?.display?.displayId == display.displayId && presentation?.isShowing == true
                }
            ) return
            // The old presentation is torn down before a new one is built, so only one exists at a
            // time.
            dismiss()

            // With no match nothing is shown and available stays false.
            val display = displays.firstOrNull() ?: run {
                LogPlus.i("SecondaryDisplay", "No selected output: selected=$externalDisplayKey, connected=${SecondaryDisplayControl.outputs.value}")
                return
            }
            try {
                val newPresentation = Presentation(ctx, display)
                // Stored before show so that the dismiss listener's identity check and the
                // catch-block dismiss can see it.
                presentation = newPresentation
                // The output only displays: it keeps the screen on and takes no touch or focus.
                newPresentation.window?.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )

                // The Presentation's context carries the target display's resources and metrics.
                val themedContext = newPresentation.context
                val view = ComposeView(themedContext).apply {
                    // Attach the host's composition, lifecycle and saved-state owners explicitly.
                    setParentCompositionContext(compositionContext)
                    setViewTreeLifecycleOwner(lifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
                    setContent {
                        val configState by model.configState.collectAsState()
                        val watermarks by model.watermarksUi.collectAsState()
                        val sdState by SecondaryDisplayControl.state.collectAsState()
                        // Starts at the configured stream size, then follows the decoded size.
                        val url = if (sdState.rear) configState.backRtsp else configState.frontRtsp
                        val urlSize = if (sdState.rear) configState.backSize else configState.frontSize
                        // Keyed on url and urlSize, so switching streams resets to the configured
                        // size; e.g. configured 1920x1080 becomes 1280 to 720 once the decoder
                        // reports that size.
                        val displaySize = remember(url, urlSize) { mutableStateOf(urlSize) }
                        RtspVideoView(
                            url = url,
                            modifier = Modifier.fillMaxSize().background(Color.Black),
                            encodedWidth = displaySize.value.first,
                            encodedHeight = displaySize.value.second,
                            watermarks = if (configState.externalDisplayOverlay) watermarks else null,
                            isSecondaryDisplay = true,
                            onDecodedSize = { w, h -> displaySize.value = w to h },
                        )
                    }
                }
                contentView = view
                newPresentation.setContentView(view)
                // The identity check stops a replaced presentation's late dismissal from clearing
                // the flag for its successor.
                newPresentation.setOnDismissListener {
                    if (presentation === newPresentation) {
                        SecondaryDisplayControl.available = false
                    }
                }
                newPresentation.show()
                // Applied after show: the window fills the display and the system bars are hidden.
                newPresentation.window?.apply {
                    setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                // Set only after every step above succeeded.
                SecondaryDisplayControl.available = true
                LogPlus.i("SecondaryDisplay", "Showing ${outputKey(display)}, displayId=${display.displayId}")
            } catch (e: Exception) {
                // Any failure while building or showing resets the fields and the flag.
                dismiss()
                LogPlus.e("SecondaryDisplay", "Cannot open external display", e)
            }
        }

        fun scheduleRefresh() {
            // Cancelling the previous job collapses a burst of display events into one final
            // refresh.
            refreshJob?.cancel()
            refreshJob = scope.launch {
                outputKeys = withContext(Dispatchers.IO) {
                    // Runs as root on the IO dispatcher; a failed command leaves successMsg null,
                    // which gives an empty map and fallback keys. The lazy regex pairs each
                    // mBaseDisplayInfo displayId with the next quoted uniqueId, and duplicate ids
                    // keep the last match.
                    ShellUtils.execCmd("dumpsys display", true).successMsg.orEmpty()
                        .let { output ->
                            Regex("""mBaseDisplayInfo=.*?displayId ([0-9]+).*?uniqueId "([^"]+)"""")
                                .findAll(output)
                                .associate { it.groupValues[1].toInt() to it.groupValues[2] }
                        }
                }
                // Runs back on the composition's scope after the map is replaced.
                refresh()
            }
        }

        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = scheduleRefresh()
            override fun onDisplayRemoved(displayId: Int) {
                // The removed display is dropped at once, without waiting for the asynchronous
                // refresh.
                if (presentation?.display?.displayId == displayId) dismiss()
                scheduleRefresh()
            }
            override fun onDisplayChanged(displayId: Int) = scheduleRefresh()
        }
        // Callbacks are delivered on the main thread.
        dm.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))

        // Initial pass for displays that were already connected.
        scheduleRefresh()

        // The job is cancelled first so that no refresh reopens a presentation after teardown.
        onDispose {
            refreshJob?.cancel()
            dm.unregisterDisplayListener(displayListener)
            dismiss()
        }
    }
}
