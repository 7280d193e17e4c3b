/*
 * Shows a full-screen dialog with a live back-camera preview and hands camera frames to QrAnalyzer
 * along with the onResult callback. QrScannerDialog remembers shared state once: a delivered flag,
 * a ZXing reader, a single-thread analysis executor and a holder for the camera provider. The
 * preview view's factory requests the provider asynchronously and calls bindCamera on the main
 * thread once it is ready. bindCamera stores the provider so that releasing the view or disposing
 * the dialog can unbind it. Disposal shuts the executor down, and bindCamera checks for that so a
 * provider that arrives late binds nothing.
 */
package com.garnelio.robot.cctv.ui.components

import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@Composable
fun QrScannerDialog(
    onResult: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // This one flag is passed to QrAnalyzer and set to true on disposal, so the analysis thread
    // and the UI thread share it.
    val delivered = remember { AtomicBoolean(false) }
    val reader = remember {
        MultiFormatReader().apply {
            // TRY_HARDER makes ZXing spend more time searching each frame, trading speed for a
            // better chance of a decode.
            setHints(mapOf(DecodeHintType.TRY_HARDER to true))
        }
    }
    // A single thread runs analysis serially. Its shutdown state also tells bindCamera that the
    // dialog is already gone.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // The listener sets the provider, and both onRelease and onDispose clear it. getAndSet(null)
    // means whichever runs first unbinds, and the other sees null.
    val cameraProviderRef = remember { AtomicReference<ProcessCameraProvider?>() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        LocalView.current.ForwardGamepadEvents()
        PipeCrawlerTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xCC000000)),
            ) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // FILL_CENTER crops the preview to fill the view while keeping its
                            // aspect ratio.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            // The main executor is used because CameraX's bindToLifecycle must run
                            // on the main thread.
                            providerFuture.addListener({
                                bindCamera(
                                    cameraProviderRef,
                                    lifecycleOwner,
                                    providerFuture,
                                    this,
                                    analysisExecutor,
                                    reader,
                                    delivered,
                                    onResult,
                                )
                            }, ContextCompat.getMainExecutor(ctx))
                        }
                    },
                    onRelease = {
                        cameraProviderRef.getAndSet(null)?.unbindAll()
                    },
                )

                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "close",
                    tint = Color.White,
                    modifier = Modifier
                        .padding(40.dp)
                        .size(90.dp)
                        .align(Alignment.TopEnd)
                        .clickable(onClick = onDismiss)
                )
            }
        }
    }

    // The Unit key means this effect is set up once and disposed only when the composable leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            delivered.set(true)
            cameraProviderRef.getAndSet(null)?.unbindAll()
            // shutdown() accepts no new analysis tasks and makes isShutdown true for any
            // bindCamera call still pending.
            analysisExecutor.shutdown()
        }
    }
}

@Suppress("LongParameterList")
private fun bindCamera(
    cameraProviderRef: AtomicReference<ProcessCameraProvider?>,
    owner: LifecycleOwner,
    future: ListenableFuture<ProcessCameraProvider>,
    view: PreviewView,
    analysisExecutor: ExecutorService,
    reader: MultiFormatReader,
    delivered: AtomicBoolean,
    onResult: (String) -> Unit,
) {
    // The dialog was disposed before the provider became ready, so nothing is bound.
    if (analysisExecutor.isShutdown) return
    // The listener fires only after the future completes, so get() does not block. A failed future
    // yields null and returns without binding.
    val cameraProvider = runCatching { future.get() }.getOrNull() ?: return
    cameraProviderRef.set(cameraProvider)

    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(view.surfaceProvider)
    }
    // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so each analysis works on the
    // newest frame.
    val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also {
            it.setAnalyzer(analysisExecutor, QrAnalyzer(reader, delivered, onResult))
        }

    try {
        // Clearing earlier bindings first keeps stale use cases from holding the camera, for
        // example if the factory runs again.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            owner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis,
        )
    } catch (t: Throwable) {
        // A bind failure is only logged, leaving the dialog open over an empty preview. The
        // provider stays stored, so disposal still unbinds it.
        LogPlus.w("CameraX bind failed: ${t.message}")
    }
}
