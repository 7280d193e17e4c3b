/*
 * Shows a full-screen diameter measurement dialog whose measuring is driven by the host lifecycle
 * through DiameterMeasureViewModel. On resume the model is initialised and measurement started. On
 * stop, or on disposal while the host is still started, the model is released and the main view
 * model's water-level display is cleared. A water bitmap from MainViewModel's state is passed to
 * the measure model when its token is zero. While measuring, a crawler icon with a spinner sits
 * over the images; once finished, a save button stores the result through the main model and
 * dismisses.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.utils.LogPlus
import org.koin.compose.viewmodel.koinActivityViewModel
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun DiameterMeasureDialog(
    model: DiameterMeasureViewModel = koinViewModel(),
    mainModel: MainViewModel = koinActivityViewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onDismiss: () -> Unit
) {
    MeasureDialogImmersiveEffect()

    // Keyed on lifecycleOwner, so a new owner removes the old observer in onDispose and registers
    // a fresh one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {

                }

                // initMeasure is called before startMeasure on every resume, including each return
                // from the background, not only on first open.
                Lifecycle.Event.ON_RESUME -> {
                    model.initMeasure()
                    model.startMeasure()
                }

                // ON_STOP pairs with ON_RESUME: the model is released and passing null clears the
                // main model's water-level display, so a later resume starts again through
                // initMeasure.
                Lifecycle.Event.ON_STOP -> {
                    model.release()
                    mainModel.showWaterLevel(null)
                }

                else -> LogPlus.w(event.toString())
            }
        }
        // A lifecycle registry brings a new observer up to its current state by replaying
        // ON_CREATE, ON_START and ON_RESUME, so measuring starts as soon as the dialog opens over
        // an already resumed screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            LogPlus.w("当前的状态===lifecycleOwner退出")
            lifecycleOwner.lifecycle.removeObserver(observer)
            // After removeObserver no ON_STOP can arrive, so a dialog closed while the host is
            // still started must release here. If the host has already stopped, ON_STOP has
            // already released, and this check keeps release from running twice.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                model.release()
                mainModel.showWaterLevel(null)
            }
        }
    }

    mainModel.viewState.let {
        // The effect reruns only when waterBmp changes, not when the token alone changes. Only a
        // non-null bitmap whose waterBmpToken is 0 is handed to the model; any other token or a
        // null bitmap leaves it unchanged.
        LaunchedEffect(it.waterBmp) {
            if (it.waterBmpToken == 0) {
                it.waterBmp?.let { trueWaterBmp ->
                    model.setBitmap(trueWaterBmp)
                }
            }
        }
    }
    // The empty click handler consumes taps on the surrounding area so they do not reach the
    // screen beneath the dialog.
    Box(modifier = Modifier
        .fillMaxSize()
        .clickable { }, contentAlignment = Alignment.Center
    ) {
        var full by remember { mutableStateOf(false) }
        // Kept as a Float and turned into dp at each use, giving the 20 dp corners, paddings and
        // spinner stroke.
        val dp20 = 20f
        // Fixed 1920 by 1200 dp panel; clipping to the rounded shape keeps the full-bleed images
        // inside the corners.
        Box(
            modifier = Modifier
                .size(1920.dp, 1200.dp)
                .clip(RoundedCornerShape(dp20.dp))
                .background(
                    shape = RoundedCornerShape(dp20.dp),
                    brush = measureDialogBackgroundBrush()
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // When a combined appendBmp exists it replaces the three-image row and is
                    // stretched with FillBounds. Memory and disk caching are both off, so each new
                    // bitmap is loaded rather than served from Glide's cache.
                    if (model.viewState.appendBmp != null) {
                        GlideImage(model = model.viewState.appendBmp, contentScale = ContentScale.FillBounds,
                            requestBuilderTransform = {
                                it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE) },
                            contentDescription = "app", modifier = Modifier.fillMaxSize())
                    }
                    if (model.viewState.appendBmp == null) {
                        // Without the combined image, bmp1 to bmp3 split the width equally through
                        // weight 1 with two 30 dp gaps; in the 1920 dp panel each gets (1920 - 60)
                        // / 3 = 620 dp.
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(30.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            GlideImage(
                                model = model.viewState.bmp1,
                                contentDescription = "photo1",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                requestBuilderTransform = {
                                    it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE) }
                            )

                            GlideImage(
                                model = model.viewState.bmp2,
                                contentDescription = "photo1",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                requestBuilderTransform = {
                                    it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE) }
                            )

                            GlideImage(
                                model = model.viewState.bmp3,
                                contentDescription = "photo1",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                requestBuilderTransform = {
                                    it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE) }
                            )
                        }
                    }
                }

                // Saving happens before dismissal, so the result is stored even though the dialog
                // then leaves. A saved image is registered as the active inspection's media.
                if (model.viewState.finished) {
                    // Aligned to the end of the column and padded 20 dp, so the save button sits
                    // at the bottom right under the image area.
                    ActionButton(
                        modifier = Modifier
                            .padding(dp20.dp)
                            .align(Alignment.End)
                            .widthIn(min = 160.dp)
                            .height(45.dp),
                        text = stringResource(R.string.save),
                        onClick = {
                            model.saveMeasure()?.let(mainModel::savePhotoMedia)
                            onDismiss()
                        }
                    )
                }
            }

            // The finished flag switches between this spinner and the save button, so the two
            // never show at the same time.
            if (!model.viewState.finished) {
                Box(modifier = Modifier
                    .size(300.dp)
                    .align(Alignment.Center), contentAlignment = Alignment.TopStart) {
                    Image(painter = painterResource(R.drawable.icon_crawler), contentDescription = "crawler", modifier = Modifier.fillMaxSize())
                    CircularProgressIndicator(modifier = Modifier.fillMaxSize(), strokeWidth = dp20.dp, color = Color.White)
                }
            }

            // Drawn last in the panel so it stays above the images and spinner; it dismisses
            // without saving the measurement.
            Icon(
                Icons.Default.Close, "close", Modifier
                    .padding(dp20.dp)
                    .size(60.dp)
                    .align(Alignment.TopEnd)
                    .clickable(onClick = onDismiss),
                tint = Color.White)
        }
    }
}
