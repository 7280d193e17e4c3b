/*
 * Builds the left-hand control panel of the camera main screen. StartComponent collects the
 * MainViewModel's flows and state, then hands plain values and the model's methods, as callbacks,
 * to StartComponentContent. That panel slides in from the left only when the view is not full
 * screen and control is allowed. It stacks buttons that push popup routes through the Navigator, a
 * vertical zoom control, a front/rear camera toggle and a joystick. Handler mode swaps in handler
 * backgrounds and a wider zoom control, and drops the joystick. Both zoom controls send every
 * press through one Int callback wired to model.zoomEvent.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteCameraConfigPop
import com.garnelio.robot.cctv.navigation.RouteFocusEventPop
import com.garnelio.robot.cctv.navigation.RouteHeadRotationPop
import com.garnelio.robot.cctv.navigation.RouteLightEventPop
import com.garnelio.robot.cctv.ui.components.ControlBotton
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.VerticalZoomCapsuleProgressBar
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen

/**
 * Stateful entry point: it reads and collects everything from the model and passes it on, so
 * StartComponentContent depends only on its parameters. The navigator defaults to null, and then
 * every navigation button does nothing.
 */
@Composable
fun StartComponent(
    navigator: Navigator? = null,
    model: MainViewModel = koinViewModel(),
) {
    // The config drives the camera type, description mode, language, digital zoom and joystick
    // hiding below; collection pauses while the lifecycle is below STARTED.
    val config by model.configState.collectAsStateWithLifecycle()

    // Evaluated again on each composition; the result gates the whole panel's visibility.
    val canControl = model.cctvViewState.canControl()

    // GenericEvent() and false are only initial values, shown until the joystick and center-press
    // flows emit. They let a physical controller drive the on-screen joystick.
    val event by model.leftJoystickFlow.collectAsStateWithLifecycle(GenericEvent())
    val centerPressed by model.centerPressedFlow.collectAsStateWithLifecycle(false)

    // isHandler is already ANDed with config.hideJoysticks here, so handler mode needs both the
    // view state flag and the config flag.
    StartComponentContent(
        config = config,
        fullScreened = model.viewState.fullScreened,
        isHandler = model.viewState.isHandler && config.hideJoysticks,
        zoom = model.viewState.zoom,
        zoomMax = model.viewState.zoomMax,
        opticalZoomMax = model.viewState.opticalZoomMax,
        isShowBack = model.viewState.isShowBack,
        isCanControl = canControl,
        navigator = navigator,
        externalLeftEvent = event,
        externalCenterPressed = centerPressed,
        onZoomEvent = model::zoomEvent,
        onShowBackEvent = model::showBackEvent,
        onCameraReset = model::cameraReset,
        onLeftJoystickEvent = model::leftJoystickEvents,
    )
}

/**
 * Stateless layout of the panel; every value comes from parameters, and every action leaves
 * through the callbacks or the navigator.
 */
@Composable
private fun StartComponentContent(
    config: AppConfig,
    fullScreened: Boolean,
    isHandler: Boolean,
    zoom: Float,
    zoomMax: Int,
    opticalZoomMax: Int,
    isShowBack: Boolean,
    isCanControl: Boolean,
    navigator: Navigator?,
    externalLeftEvent: GenericEvent = GenericEvent(),
    externalCenterPressed: Boolean = false,
    onZoomEvent: (Int) -> Unit,
    onShowBackEvent: () -> Unit,
    onCameraReset: () -> Unit,
    onLeftJoystickEvent: (GenericEvent) -> Unit,
) {
    // Camera type 2 dims and grays the settings button and blocks it from opening settings. Types
    // 3 and 4 draw the zoom bar at full opacity in white; other types draw it at half opacity in
    // gray.
    val isCamera2 = config.cameraType == 2
    val isCamera34 = config.cameraType == 3 || config.cameraType == 4

    // The offset lambda receives the panel's full width, so -it starts and ends the slide entirely
    // off the left edge.
    AnimatedVisibility(
        visible = !fullScreened && isCanControl,
        enter = slideInHorizontally { -it },
        exit = slideOutHorizontally { -it },
    ) {
        // The start and top padding sit outside the fixed 515 by 1390 dp area. Children use
        // TopStart plus their own padding as absolute offsets, because Box stacks children instead
        // of flowing them.
        Box(
            modifier = Modifier
                .padding(start = 10.dp, top = 150.dp)
                .height(1390.dp)
                .width(515.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 300 dp column is stretched to the full 1390 dp height, with a different
            // background drawable in handler mode. ContentScale.FillBounds distorts the image to
            // fit rather than cropping it.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(300.dp)
                    .paint(
                        painterResource(if (isHandler) R.drawable.start_handler_bg else R.drawable.start_bg),
                        contentScale = ContentScale.FillBounds,
                    ),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The buttons are placed by top padding on a 190 dp step with 180 dp height: 10,
                // 200, 390 and 580. The zoom control then starts at 770 and is 421 tall, so it
                // ends at 1191. The front/rear button starts at 1200 and ends at 1380, inside the
                // 1390 dp panel.
                MainButton(
                    iconId = R.drawable.config_icon,
                    iconSize = Pair(94.dp, 70.dp),
                    iconAlpha = if (isCamera2) 0.5f else 1f,
                    iconTint = if (isCamera2) Color.Gray else null,
                    color = TealGreen,
                    preColor = BrightTeal,
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_camera_settings),
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(280.dp, 180.dp),
                    onClick = {
                        navigator?.apply {
                            // Checks the back stack before the type 2 branch, so the button can
                            // close the settings popup if it is already open.
                            val isNavigate = backStack.contains(RouteCameraConfigPop)
                            // For camera type 2 the button never opens settings. It only pops the
                            // stack when the settings route is in it; otherwise the click does
                            // nothing.
                            if (isCamera2) {
                                if (isNavigate) {
                                    goBack()
                                }
                            } else {
                                // For every other camera type the route is pushed without checking
                                // whether it is already on the back stack.
                                navigate(RouteCameraConfigPop)
                            }
                        }
                    },
                )

                // Opens the head rotation popup; there is no camera type check here, unlike the
                // settings button.
                MainButton(
                    iconId = R.drawable.head_xz_icon,
                    iconSize = Pair(111.dp, 101.dp),
                    preColor = BrightTeal,
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_macros),
                    modifier = Modifier
                        .padding(top = 200.dp)
                        .size(280.dp, 180.dp),
                    onClick = {
                        navigator?.navigate(RouteHeadRotationPop)
                    },
                )

                // Opens the focus popup with the same fixed 280 by 180 dp size as the other
                // buttons, at the 390 dp slot.
                MainButton(
                    iconId = R.drawable.foucs_icon,
                    iconSize = Pair(104.dp, 104.dp),
                    preColor = BrightTeal,
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_focus),
                    modifier = Modifier
                        .padding(top = 390.dp)
                        .size(280.dp, 180.dp),
                    onClick = {
                        navigator?.navigate(RouteFocusEventPop)
                    },
                )

                // Opens the illumination popup from the last 190 dp slot before the zoom control.
                MainButton(
                    iconId = R.drawable.light_icon,
                    iconSize = Pair(94.dp, 94.dp),
                    preColor = BrightTeal,
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_illumination),
                    modifier = Modifier
                        .padding(top = 580.dp)
                        .size(280.dp, 180.dp),
                    onClick = {
                        navigator?.navigate(RouteLightEventPop)
                    },
                )

                // Keying on the language discards the zoom subtree when the language changes. Its
                // remembered pressed flags and its pointerInput gesture coroutines are then
                // created fresh.
                key(config.language) {
                    // Handler mode gives the zoom control 280 dp of width. Otherwise it is 174.6
                    // dp wide, leaving room for the joystick overlaid from 115 dp.
                    if (isHandler && config.hideJoysticks) {
                        // Handler variant with large top and bottom press areas; it takes the same
                        // zoom inputs and callback as the regular variant.
                        ZoomEventHandler(
                            modifier = Modifier
                                .padding(start = 10.dp, top = 770.dp)
                                .size(280.dp, 421.dp)
                                .align(Alignment.TopStart),
                            zoomV = zoom,
                            zoomMax = zoomMax,
                            opticalZoomMax = opticalZoomMax,
                            digitalZoomEnabled = config.isDoublZoom,
                            isHy = isCamera34,
                            isDescription = config.isDescription,
                            zoomOutEventCallback = onZoomEvent,
                        )
                    } else {
                        // Regular column variant. It is used whenever handler mode or joystick
                        // hiding is off, and the joystick is then drawn next to it.
                        ZoomEvent(
                            modifier = Modifier
                                .padding(start = 10.dp, top = 770.dp)
                                .size(174.6f.dp, 421.dp)
                                .align(Alignment.TopStart),
                            zoomV = zoom,
                            zoomMax = zoomMax,
                            opticalZoomMax = opticalZoomMax,
                            digitalZoomEnabled = config.isDoublZoom,
                            isHy = isCamera34,
                            isDescription = config.isDescription,
                            zoomOutEventCallback = onZoomEvent,
                        )
                    }
                }

                // The toggle is highlighted in BrightTeal while the rear view is shown and is
                // TealGreen otherwise. The click only reports the event; isShowBack comes back
                // from the model.
                val iconColor = if (isShowBack) BrightTeal else TealGreen
                // Unlike the other buttons no preColor is passed here, and the icon is a wide 229
                // by 55 dp strip.
                MainButton(
                    iconId = R.drawable.car_event_icon,
                    iconSize = Pair(229.dp, 55.dp),
                    color = iconColor,
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_front_rear_camera),
                    modifier = Modifier
                        .padding(top = 1200.dp)
                        .size(280.dp, 180.dp),
                    onClick = onShowBackEvent,
                )
            }

            // Uses the same condition as the zoom choice, so the joystick appears exactly when the
            // regular zoom column does and never with the handler zoom control.
            if (isHandler && config.hideJoysticks) {
            } else {
                // The joystick is a child of the outer 515 dp box, not of the 300 dp column. At
                // start 115 with size 390 it overlaps the column's right part and ends at 505 dp.
                // Its top of 785 sits just below the zoom control's top of 770.
                ControlBotton(
                    modifier =
                        Modifier
                            .padding(start = 115.dp, top = 785.dp)
                            .size(390.dp)
                            .align(Alignment.TopStart),
                    isDescription = config.isDescription,
                    label = stringResource(R.string.home_label),
                    externalEvent = externalLeftEvent,
                    externalCenterPressed = externalCenterPressed,
                    onCenterClick = onCameraReset,
                    onAction = onLeftJoystickEvent,
                )
            }
        }
    }
}

/**
 * Preview using StartComponent's defaults. The navigator is null, and the model comes from
 * koinViewModel.
 */
@Preview
@Composable
private fun StartComponentPreview() {
    // Wraps the preview in the app theme.
    PipeCrawlerTheme {
        StartComponent()
    }
}

/**
 * Vertical zoom strip with zoom in on top, a progress bar in the middle and zoom out at the
 * bottom. It reports +1 or -1 through zoomOutEventCallback for both directions, despite the
 * callback's name, and 0 on release.
 */
@Composable
fun ZoomEvent(
    modifier: Modifier = Modifier,
    zoomV: Float = 0f,
    zoomMax: Int = 10,
    opticalZoomMax: Int = 10,
    digitalZoomEnabled: Boolean = true,
    isHy: Boolean = true,
    isDescription: Boolean = false,
    zoomOutEventCallback: (Int) -> Unit = {},
) {
    // FillBounds stretches the zoom background over the whole control. SpaceBetween places zoom
    // in, bar and zoom out at top, middle and bottom. With icons the heights are 136.67 + 136 +
    // 136 = 408.67 dp, so in a 421 dp column each of the two gaps is about 6.17 dp.
    Column(
        modifier = modifier
            .paint(
                painterResource(R.drawable.zoom_bg),
                contentScale = ContentScale.FillBounds,
            ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Remembered per control instance, so the highlight survives recomposition. The background
        // reads .value, so whatever the press helper writes here toggles BrightTeal versus
        // transparent.
        val isZoomInPressed = remember { mutableStateOf(false) }
        // The Int overload of RoundedCornerShape takes a percent, so the corners are 20 percent of
        // the box's smaller side. pointerInput keyed on Unit starts the detector once and keeps
        // the state and callback captured on first composition.
        Box(
            modifier = Modifier
                .background(
                    if (isZoomInPressed.value) {
                        BrightTeal
                    } else {
                        Color.Transparent
                    },
                    RoundedCornerShape(20),
                ).pointerInput(Unit) {
                    // A press sends +1 and its release or cancel sends 0, so zoom runs while held.
                    detectTapGestures(
                        onPress = { zoomEventPressIn(isZoomInPressed, zoomOutEventCallback) },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Description mode replaces the icon with a help label. The label's box is 106.67 dp
            // tall, with its 15 dp vertical padding inside it, instead of the icon's 136.67 dp.
            if (isDescription) {
                Text(
                    text = stringResource(R.string.help_zoom_in),
                    modifier =
                        Modifier
                            .padding(start = 15.dp)
                            .size(110.dp, 106.67f.dp)
                            .padding(vertical = 15.dp),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.W700,
                )
            } else {
                // The 15 dp vertical padding sits outside the 106.67 dp size, giving a 136.67 dp
                // tall touch and highlight area.
                Image(
                    painter = painterResource(R.drawable.zoom_add_icon),
                    contentDescription = "zoom_add_icon",
                    modifier =
                        Modifier
                            .padding(vertical = 15.dp)
                            .size(110.dp, 106.67f.dp),
                )
            }
        }

        // Fixed 136 dp band holding the progress bar and the text overlay; it fills the column
        // width.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(136.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Thin 16 by 136 dp capsule inset 12 dp, fed with the current zoom, the overall and
            // optical limits and the digital zoom flag.
            VerticalZoomCapsuleProgressBar(
                modifier =
                    Modifier
                        .padding(start = 12.dp)
                        .size(16.dp, 136.dp),
                zoom = zoomV,
                zoomMax = zoomMax,
                opticalZoomMax = opticalZoomMax,
                digitalZoomEnabled = digitalZoomEnabled,
                alpha = if (isHy) 1f else 0.5f,
                progressColor = if (isHy) Color.White else Color.Gray,
            )

            // Centered over the band, but its body emits nothing, so it adds no visible content.
            OpticalZoomText(
                zoomV,
                opticalZoomMax,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Separate remembered flag so the two buttons highlight independently.
        val isZoomOutPressed = remember { mutableStateOf(false) }

        // The Float overload of RoundedCornerShape takes pixels, so these corners are 20 px rather
        // than a percent.
        Box(
            modifier = Modifier
                .background(
                    if (isZoomOutPressed.value) {
                        BrightTeal
                    } else {
                        Color.Transparent
                    },
                    RoundedCornerShape(20f),
                ).pointerInput(Unit) {
                    // Same press handling as zoom in, but sends -1.
                    detectTapGestures(
                        onPress = { zoomEventPressOut(isZoomOutPressed, zoomOutEventCallback) },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The zoom-out label keeps the same box as the zoom-in label.
            // wrapContentSize(BottomStart) pins the text to the bottom left of that box.
            if (isDescription) {
                Text(
                    text = stringResource(R.string.help_zoom_out),
                    modifier =
                        Modifier
                            .padding(start = 15.dp)
                            .size(110.dp, 106.67f.dp)
                            .padding(vertical = 15.dp)
                            .wrapContentSize(Alignment.BottomStart),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.W700,
                )
            } else {
                // This icon is 106 dp tall rather than 106.67 dp, making this section 136 dp.
                Image(
                    painter = painterResource(R.drawable.zoom_sub_icon),
                    contentDescription = "zoom_add_icon",
                    modifier =
                        Modifier
                            .padding(vertical = 15.dp)
                            .size(110.dp, 106.dp),
                )
            }
        }
    }
}

/**
 * Handler-mode zoom control in a 280 by 421 dp Box rather than a column. Two 280 by 180 dp press
 * areas are pinned top and bottom, leaving a 61 dp middle gap. The bar is centered on the start
 * edge and reaches into both press areas.
 */
@Composable
fun ZoomEventHandler(
    modifier: Modifier = Modifier,
    zoomV: Float = 0f,
    zoomMax: Int = 10,
    opticalZoomMax: Int = 10,
    digitalZoomEnabled: Boolean = true,
    isHy: Boolean = true,
    isDescription: Boolean = false,
    zoomOutEventCallback: (Int) -> Unit = {},
) {
    // Same stretched background approach as ZoomEvent, with the handler drawable; children are
    // placed by explicit alignment.
    Box(
        modifier = modifier
            .paint(
                painterResource(R.drawable.zoom_handler_bg),
                contentScale = ContentScale.FillBounds,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Pressed flag for the top, zoom-in area; it drives its BrightTeal highlight.
        val isTopPressed = remember { mutableStateOf(false) }

        // The background is applied before size and padding, so the highlight covers the full 280
        // by 180 dp. pointerInput comes after the 20 dp vertical padding, so only the inner 140 dp
        // tall region reacts to touches.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .background(
                    if (isTopPressed.value) {
                        BrightTeal
                    } else {
                        Color.Transparent
                    },
                    RoundedCornerShape(20.dp),
                ).size(280.dp, 180.dp)
                .padding(vertical = 20.dp)
                .pointerInput(Unit) {
                    // Started once because of the Unit key; the press helper gets this area's flag
                    // and the shared zoom callback.
                    detectTapGestures(
                        onPress = { zoomEventHandlerPressIn(isTopPressed, zoomOutEventCallback) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Same label or icon choice as ZoomEvent, centered in the padded press area.
            if (isDescription) {
                Text(
                    text = stringResource(R.string.help_zoom_in),
                    modifier =
                        Modifier
                            .padding(start = 15.dp)
                            .size(110.dp, 106.67f.dp)
                            .padding(vertical = 15.dp),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.W700,
                )
            } else {
                // Same zoom-in icon as the regular variant.
                Image(
                    painter = painterResource(R.drawable.zoom_add_icon),
                    contentDescription = "zoom_add_icon",
                    modifier =
                        Modifier
                            .padding(vertical = 15.dp)
                            .size(110.dp, 106.67f.dp),
                )
            }
        }

        // Independent flag for the bottom, zoom-out area.
        val isBottomPressed = remember { mutableStateOf(false) }

        // Mirrors the top area, aligned to the bottom center; the same modifier order leaves a 140
        // dp tall touch region inside the highlight.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .background(
                    if (isBottomPressed.value) {
                        BrightTeal
                    } else {
                        Color.Transparent
                    },
                    RoundedCornerShape(20.dp),
                ).size(280.dp, 180.dp)
                .padding(vertical = 20.dp)
                .pointerInput(Unit) {
                    // Same press handling as the top area, but sends -1.
                    detectTapGestures(
                        onPress = { zoomEventHandlerPressOut(isBottomPressed, zoomOutEventCallback) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Label text sits at the bottom left of its box, as in the regular variant.
            if (isDescription) {
                Text(
                    text = stringResource(R.string.help_zoom_out),
                    modifier =
                        Modifier
                            .padding(start = 15.dp)
                            .size(110.dp, 106.67f.dp)
                            .padding(vertical = 15.dp)
                            .wrapContentSize(Alignment.BottomStart),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.W700,
                )
            } else {
                // Zoom-out icon at 106 dp height, as in ZoomEvent.
                Image(
                    painter = painterResource(R.drawable.zoom_sub_icon),
                    contentDescription = "zoom_add_icon",
                    modifier =
                        Modifier
                            .padding(vertical = 15.dp)
                            .size(110.dp, 106.dp),
                )
            }
        }

        // Drawn after both press areas, so it paints over any part of them it overlaps. Its
        // opacity and color follow isHy as in the regular variant.
        VerticalZoomCapsuleProgressBar(
            modifier =
                Modifier
                    .padding(start = 12.dp)
                    .size(16.dp, 136.dp)
                    .align(Alignment.CenterStart),
            zoom = zoomV,
            zoomMax = zoomMax,
            opticalZoomMax = opticalZoomMax,
            digitalZoomEnabled = digitalZoomEnabled,
            alpha = if (isHy) 1f else 0.5f,
            progressColor = if (isHy) Color.White else Color.Gray,
        )

        // Centered in the whole 421 dp box; like every call to it, it adds nothing to the layout.
        OpticalZoomText(
            zoomV,
            opticalZoomMax,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/**
 * Receives the current zoom and the optical limit from both zoom controls; the modifier is taken
 * but not applied to anything.
 */
@Composable
private fun OpticalZoomText(
    zoom: Float,
    opticalZoomMax: Int,
    modifier: Modifier = Modifier,
) {
    // Renders nothing at present.
}
