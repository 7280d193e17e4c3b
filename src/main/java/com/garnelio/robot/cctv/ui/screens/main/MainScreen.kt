/*
 * Builds the main screen: a full-size black box that lays a centered component and edge components
 * over each other, all sharing one activity-scoped view model. A lifecycle observer writes out
 * component usage and releases the model whenever the host pauses. The box's pixel aspect ratio is
 * passed to the model whenever it changes. Every dialog here is driven only by fields of
 * model.viewState, and its callbacks lead back to model methods or to the navigator.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import com.garnelio.robot.cctv.ui.components.TipDialog
import com.garnelio.robot.cctv.ui.components.UpdateDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.PhotoCaptureDialog
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.utils.LogPlus
import org.koin.compose.viewmodel.koinActivityViewModel

@Composable
fun MainScreen(
    navigator: Navigator,
    model: MainViewModel = koinActivityViewModel(),
    onClick: (() -> Unit)? = null,
) {
    // 获取当前的生命周期
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old observer before a fresh one is
    // registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, lifecycle ->
            when (lifecycle) {
                Lifecycle.Event.ON_RESUME -> {
                    LogPlus.w(lifecycle.toString())
                }

                // On every ON_PAUSE, flushComponentUsage runs before release, so usage is written
                // out first.
                Lifecycle.Event.ON_PAUSE -> {
                    model.flushComponentUsage()
                    model.release()
                }

                else -> LogPlus.w(lifecycle.toString())
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // 如果当前lifecycleOwner销毁，则会移除监听
        onDispose {
            LogPlus.w("当前的状态===lifecycleOwner退出")
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // 屏幕宽高比（像素）
        val screenRate = constraints.maxWidth.toFloat() / constraints.maxHeight
        // Runs again only when the ratio changes, not on every recomposition.
        LaunchedEffect(screenRate) {
            model.setScreenRate(screenRate)
        }

        CentralComponent(
            modifier = Modifier.align(Alignment.Center),
            model = model
        )
        // 1.left top
        TopStartComponent(navigator, model)
        // 2.left
        StartComponent(navigator, model)
        // 3.right top
        EndComponent(
            modifier = Modifier
                .align(Alignment.TopEnd),
            model = model,
            navigator = navigator
        )
        // 4.bottom
        BottomComponent(
            modifier = Modifier.align(Alignment.BottomCenter),
            model = model,
            navigator = navigator
        )
        // 裁剪图片弹窗
        val crop = model.viewState.photoPreviewPath
        // The preview path goes in exactly as held in viewState. The dialog gets model methods to
        // dismiss the preview and to register the edited photo.
        PhotoCaptureDialog(crop, model::dismissPhotoPreview, model::registerEditedPhoto)

        val tipShow = model.viewState.videoTipShow
        // A negative value hides the tip. Zero picks the no-inspection message, and any positive
        // value, such as 2, picks the inspection-switch message.
        if (tipShow > -1) {
            val message = if (tipShow == 0) {
                stringResource(R.string.no_inspection_selected)
            } else {
                stringResource(R.string.inspection_used_switch)
            }
            // Dismissing outside calls takeVideoEvent, while cancel only closes the tip. Confirm
            // opens the project sheet with type 1 and then closes the tip.
            TipDialog(
                dialogSubTitle = message,
                onDismissRequest = {
                    model.takeVideoEvent()
                },
                onCancelRequest = model::closeVideoTip,
                onConfirmation = {
                    navigator.navigate(RouteProjectSheet(type = 1))
                    model.closeVideoTip()
                }
            )
        }

        // Shown only while an update is pending; only its versionName reaches the dialog.
        model.viewState.pendingUpdate?.let { update ->
            UpdateDialog(
                versionName = update.versionName,
                onDismissRequest = model::dismissUpdate,
                onConfirmation = model::confirmUpdate
            )
        }

        if (model.viewState.showEmergencyPressedDialog) {
            val title = stringResource(R.string.emergency_pressed_title)
            val message = stringResource(R.string.emergency_pressed_message)
            // Outside dismissal is a no-op, so this dialog closes only through its cancel or
            // confirm button. Both buttons clear the same flag.
            TipDialog(
                dialogTitle = title,
                dialogSubTitle = message,
                cancelText = R.string.sure,
                onCancelRequest = model::dismissEmergencyPressedDialog,
                onDismissRequest = {},
                onConfirmation = model::dismissEmergencyPressedDialog,
            )
        }

        if (model.viewState.showEmergencyReleasedDialog) {
            val title = stringResource(R.string.emergency_released_title)
            val message = stringResource(R.string.emergency_released_message)
            // Here cancel does nothing, outside dismissal clears the flag, and only confirm calls
            // confirmEmergencyRelease.
            TipDialog(
                dialogTitle = title,
                dialogSubTitle = message,
                onDismissRequest = model::dismissEmergencyReleasedDialog,
                onCancelRequest = { },
                onConfirmation = model::confirmEmergencyRelease,
            )
        }
    }
}
