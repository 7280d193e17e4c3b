/*
 * Builds the right-side control panel of the main screen from MainViewModel state, and turns taps,
 * presses, drags and joystick input into model calls and navigation. EndComponent collects the
 * model's config and right-joystick flows and reads cctvViewState and viewState on each
 * recomposition. It then picks a layout: hidden in full screen, a lone reel button when only cable
 * control is held, or the full button column with a camera-lift block and a joystick. HeadEvent
 * and HeadEventHandler are two layouts of that lift block. Both send a raise or lower LitePacket
 * command while a button is held and an idle command on release, and show crane height on a
 * capsule bar scaled by craneFullScale.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteCableSetPop
import com.garnelio.robot.cctv.navigation.RouteDistancePopup
import com.garnelio.robot.cctv.navigation.RouteMeasurePop
import com.garnelio.robot.cctv.navigation.RoutePositionPop
import com.garnelio.robot.cctv.ui.components.ControlBotton
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.VerticalCapsuleProgressBar
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import kotlin.math.roundToInt
import org.koin.androidx.compose.koinViewModel

/**
 * Right-hand panel: distance readout, crawler action buttons, camera lift controls and joystick.
 */
@Composable
fun EndComponent(
    modifier: Modifier = Modifier,
    model: MainViewModel = koinViewModel(),
    navigator: Navigator? = null
) {
    // configState supplies the unit type, help-label mode, language and the hideJoysticks switch,
    // so every config read below comes from this one snapshot per recomposition.
    val config by model.configState.collectAsStateWithLifecycle()
    // These flows are given explicit initial values, so until their first emission the joystick
    // gets an empty GenericEvent and an unpressed centre.
    val rightJoystick by model.rightJoystickFlow.collectAsStateWithLifecycle(GenericEvent())
    val rightCenterPressed by model.rightCenterPressedFlow.collectAsStateWithLifecycle(false)
    // Crawler types 90 and 10 mark the lift block as disabled: the bar turns grey and stops
    // accepting drags, and alpha 0.05 nearly hides the faded parts. The lift buttons' press
    // handlers don't read this flag.
    val isDisable = model.cctvViewState.crawlerType == 90
            || model.cctvViewState.crawlerType == 10
    val alpha = if (isDisable) .05f else 1f
    // The panel slides out to the right whenever the view is full-screened; an offset of it, the
    // panel's own width, starts and ends the slide just past its right edge.
    AnimatedVisibility(
        visible = !model.viewState.fullScreened,
        modifier = modifier.padding(end = 10.dp).fillMaxHeight().width(515.dp),
        enter = slideInHorizontally(initialOffsetX = { it }),
        exit = slideOutHorizontally(targetOffsetX = { it })
    ) {
        // Children align to the top end. The distance box sits 175dp down, and a tap anywhere on
        // it opens the distance popup with argument 1.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            //pop_kuang
            Column(
                modifier = Modifier.padding(top = 175.dp, end = 10.dp).size(280.dp, 145.dp)
                    .paint(
                        painterResource(R.drawable.main_kuang_bg),
                        contentScale = ContentScale.FillBounds
                    )
                    .clickable { navigator?.navigate(RouteDistancePopup(1)) },
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The outer 48sp applies only where no span sets a size. Both spans set one, so
                // the number renders at 48sp in white and the unit at 36sp in olive.
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontSize = 48.sp)) {
                            // The trailing space separates the number from the unit suffix
                            // appended next. Both take the same config.unitType, so the value and
                            // its label always match.
                            append(model.cctvViewState.relativeDis.toDistance(config.unitType) + " ")
                        }
                        withStyle(SpanStyle(fontSize = 36.sp, color = OliveGreen)) {
                            append(config.unitType.toUnit())
                        }
                    },
                    color = Color.White,
                    fontSize = 48.sp,
                )
                Icon(
                    painter = painterResource(R.drawable.relative_dis_icon),
                    contentDescription = "absDist",
                    tint = OliveGreen
                )
            }
            // oneControl() gates everything below the distance readout; when it is false the whole
            // action area slides out.
            val oneControl = model.cctvViewState.oneControl()
            // The effect runs on first composition and again each time oneControl changes value,
            // calling clearPopupsIfNotAllControl with the model and the navigator, which may be
            // null.
            LaunchedEffect(oneControl) { clearPopupsIfNotAllControl(model, navigator) }
            AnimatedVisibility(
                visible = oneControl,
                modifier = modifier.padding(top = 340.dp).height(1200.dp).fillMaxWidth(),
                enter = slideInHorizontally(initialOffsetX = { it }),
                exit = slideOutHorizontally(targetOffsetX = { it })
            ) {
                // Inside, the action column hugs the top end and the joystick the top start. The
                // joystick is composed later, so it paints above anything it overlaps.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    val description = config.isDescription
                    // With cable control but no full control, only the reel button is shown, on a
                    // plain rounded backdrop, and it always opens the cable settings popup. Every
                    // other state takes the full column below.
                    if (model.cctvViewState.cableControl() && !model.cctvViewState.canControl()) {
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd)
                                .width(300.dp)
                                .background(
                                    color = Color(0xFF53592D),
                                    shape = RoundedCornerShape(20.dp)
                                ),
                            contentAlignment = Alignment.TopCenter
                        ) {
                            MainButton(
                                iconId = R.drawable.vehicle_icon,
                                iconSize = Pair(154.77f.dp, 84.dp),
                                color = OliveGreen,
                                preColor = BrightLime,
                                modifier = Modifier.padding(vertical = 10.dp)
                                    .size(280.dp, 180.dp),
                                isDescription = description,
                                onClick = { navigator?.navigate(RouteCableSetPop) },
                                label = stringResource(R.string.help_reel)
                            )
                        }
                    } else {
                        // Handler mode with joysticks hidden swaps the column backdrop. The same
                        // pair of checks also picks HeadEventHandler over HeadEvent and hides the
                        // joystick, so the three stay in step.
                        val background =
                            if (model.viewState.isHandler && config.hideJoysticks)
                                R.drawable.end_handler_bg
                            else R.drawable.group_end_bg
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd).fillMaxHeight().width(300.dp)
                                .paint(
                                    painterResource(background),
                                    contentScale = ContentScale.FillBounds
                                ),
                            contentAlignment = Alignment.TopCenter
                        ) {
                            // When cableControl() is false, the reel button shows the failure icon
                            // at half opacity and a tap asks the model for control permissions
                            // instead of opening the popup.
                            MainButton(
                                iconId = if (model.cctvViewState.cableControl()) R.drawable.vehicle_icon
                                else R.drawable.vehicle_icon_fail,
                                iconSize = Pair(154.77f.dp, 84.dp),
                                iconAlpha = if (model.cctvViewState.cableControl()) 1f else .5f,
                                color = OliveGreen,
                                preColor = BrightLime,
                                modifier = Modifier.padding(top = 10.dp)
                                    .size(280.dp, 180.dp),
                                isDescription = description,
                                onClick = {
                                    if (model.cctvViewState.cableControl()) {
                                        navigator?.navigate(RouteCableSetPop)
                                    } else model.obtainControlPermissions()
                                },
                                label = stringResource(R.string.help_reel)
                            )
                            // Buttons stack by top padding, each 180dp tall. Padding of 10, 200
                            // and 390dp leaves 10dp gaps (10+180=190, 200+180=380), and the lift
                            // block at 580dp follows 390+180=570 with the same gap.
                            MainButton(
                                iconId = R.drawable.loction_icon,
                                iconSize = Pair(177.dp, 81.dp),
                                color = OliveGreen,
                                preColor = BrightLime,
                                modifier = Modifier.padding(top = 200.dp)
                                    .size(280.dp, 180.dp),
                                isDescription = description,
                                onClick = { navigator?.navigate(RoutePositionPop) },
                                label = stringResource(R.string.help_sonde)
                            )
                            MainButton(
                                iconId = R.drawable.dist_corr_icon,
                                iconSize = Pair(164.dp, 61.dp),
                                color = OliveGreen,
                                preColor = BrightLime,
                                modifier = Modifier.padding(top = 390.dp)
                                    .size(280.dp, 180.dp),
                                isDescription = description,
                                onClick = { navigator?.navigate(RouteMeasurePop) },
                                label = stringResource(R.string.help_measure)
                            )
                            // Keying on config.language drops and recreates the lift block when
                            // the language changes, which resets its remembered pressed flags
                            // along with its help labels.
                            key(config.language) {
                                // HeadEventHandler fills the 280dp column width, while HeadEvent
                                // is a narrower 175dp strip at the right edge. Both are 421dp tall
                                // and so end at 1001dp, just above the cruise button at 1010dp.
                                if (model.viewState.isHandler && config.hideJoysticks) {
                                    HeadEventHandler(
                                        modifier = Modifier.padding(top = 580.dp, end = 10.dp)
                                            .size(280.dp, 421.dp).align(Alignment.TopEnd),
                                        isDisable,
                                        alpha,
                                        description,
                                        model.cctvViewState.craneHeight,
                                        model.cctvViewState.craneHeightMax,
                                        { model.setCranePosition(it) },
                                        { command, percentage ->
                                            model.onBtnTouchEvent(
                                                command, percentage
                                            )
                                        }
                                    )
                                } else {
                                    HeadEvent(
                                        modifier = Modifier.padding(top = 580.dp, end = 10.dp)
                                            .size(175.dp, 421.dp).align(Alignment.TopEnd),
                                        isDisable,
                                        alpha,
                                        description,
                                        model.cctvViewState.craneHeight,
                                        model.cctvViewState.craneHeightMax,
                                        { model.setCranePosition(it) },
                                        { command, percentage ->
                                            model.onBtnTouchEvent(
                                                command, percentage
                                            )
                                        }
                                    )
                                }
                            }
                            // The gear button shows bright lime while viewState.cruised is true
                            // and olive otherwise; each tap calls switchCruise.
                            MainButton(
                                R.drawable.gear_icon, Pair(94.dp, 113.87f.dp),
                                color = if (model.viewState.cruised)
                                    BrightLime else OliveGreen,
                                modifier = Modifier.padding(top = 1010.dp)
                                    .size(280.dp, 180.dp),
                                isDescription = description,
                                onClick = { model.switchCruise() },
                                label = stringResource(R.string.help_cruise_on_off)
                            )
                        }
                    }
                    // The joystick needs canControl(), which the cable-only branch above rules
                    // out, so it never appears beside that single button. Its centre calls
                    // stopCrawlerMove and stick moves go to rightJoystickEvents. The
                    // right-joystick event and centre-press state collected at the top are also
                    // passed in as external input.
                    if (!(model.viewState.isHandler && config.hideJoysticks) && model.cctvViewState.canControl()) ControlBotton(
                        modifier = Modifier.padding(start = 10.dp, top = 595.dp).size(390.dp)
                            .align(Alignment.TopStart),
                        colors = Pair(
                            OliveGreen.copy(alpha = .5f),
                            BrightLime.copy(alpha = .5f)
                        ),
                        centerIcon = R.drawable.center_bian,
                        isDescription = description,
                        label = stringResource(R.string.stop_label),
                        externalEvent = rightJoystick,
                        externalCenterPressed = rightCenterPressed,
                        onCenterClick = { model.stopCrawlerMove() },
                        onAction = { model.rightJoystickEvents(it) },
                    )
                }
            }
        }
    }
}

/**
 * Vertical lift strip: a raise button at the top, the crane height bar in between and a lower
 * button at the bottom, spread by SpaceBetween over the given height. craneHeightMax defaults to
 * -1, which makes craneFullScale fall back to the default maximum.
 */
@Composable
fun HeadEvent(
    modifier: Modifier = Modifier,
    isDisable: Boolean = true,
    alpha: Float = 1f,
    isDescription: Boolean = false,
    craneHeight: Int = 0,
    craneHeightMax: Int = -1,
    onCraneSeek: ((Int) -> Unit)? = null,
    onTouchCallback: (command: Int, percentage: Int) -> Unit = { command, percentage -> },
) {
    // Example: craneHeight 83 with no positive maximum gives 83 / 166f = 0.5 progress. Nothing
    // here clamps the result, so a height above the scale yields progress over 1.
    val craneFullScale = craneFullScale(craneHeightMax)
    Column(
        modifier = modifier.paint(
            painterResource(R.drawable.head_de_bg),
            contentScale = ContentScale.FillBounds
        ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.End,
    ) {
        //camera_up_icon
        val isPressed = remember { mutableStateOf(false) }
        // The pressed flag only drives the lime highlight. It lives in remember, so it survives
        // recomposition but not the language key reset in EndComponent.
        Box(
            modifier = Modifier
                .background(
                    if (isPressed.value) BrightLime else Color.Transparent,
                    RoundedCornerShape(20.dp)
                )
                .pointerInput(Unit) {
                    // The lift command goes out as soon as the finger lands, and
                    // SYS_D_CAM_VERT_IDL goes out when the finger lifts or the gesture is
                    // cancelled (tryAwaitRelease returns false then); finally clears the highlight.
                    detectTapGestures(onPress = {
                        isPressed.value = true
                        onTouchCallback(LitePacket.SYS_D_CAM_VERT_INC, 0)
                        try {
                            // If the pointerInput coroutine itself is cancelled, for instance when
                            // this box leaves composition mid-press, tryAwaitRelease throws. The
                            // idle command is then skipped and only the finally block runs.
                            tryAwaitRelease()
                            onTouchCallback(LitePacket.SYS_D_CAM_VERT_IDL, 0)
                        } finally {
                            isPressed.value = false
                        }
                    })
                },
            contentAlignment = Alignment.TopStart
        ) {
            // In help mode the label replaces the icon in the same padded 74 by 96dp slot,
            // measured within it and pushed to its top-end corner.
            if (isDescription) Text(
                stringResource(R.string.help_lift_up),
                Modifier.padding(horizontal = 15.dp, vertical = 18.dp)
                    .size(74.dp, 96.dp).align(Alignment.TopEnd)
                    .wrapContentSize(Alignment.TopEnd, false),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.W700,
                textAlign = TextAlign.End
            ) else Image(
                painterResource(R.drawable.camera_up_icon),
                "camera_up_icon",
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 18.dp)
                    .size(74.dp, 96.dp)
            )
        }
        // Dragging is allowed only when the block is enabled and a seek callback exists. The bar's
        // 0..1 drag position is reported as a rounded percent, so 0.426 becomes 43.
        VerticalCapsuleProgressBar(
            Modifier.alpha(alpha).padding(end = 12.dp).size(16.dp, 136.dp),
            progress = craneHeight / craneFullScale,
            progressColor = if (isDisable) Color.Gray else Color.White,
            draggable = !isDisable && onCraneSeek != null
        ) { onCraneSeek?.invoke((it * 100).roundToInt()) }
        //camera_down_icon
        val isPressed1 = remember { mutableStateOf(false) }
        // Unlike the raise button, this button and the bar take the alpha fade. Its corner radius
        // is 20 pixels rather than 20dp, so its rounding looks smaller on denser screens.
        Box(
            modifier = Modifier.alpha(alpha).background(
                if (isPressed1.value) BrightLime else Color.Transparent,
                RoundedCornerShape(20f)
            ).pointerInput(Unit) {
                // Same press sequence as the raise button, with DEC sent on touch-down and IDL
                // after release or a cancelled gesture.
                detectTapGestures(onPress = {
                    isPressed1.value = true
                    onTouchCallback(LitePacket.SYS_D_CAM_VERT_DEC, 0)
                    try {
                        tryAwaitRelease()
                        onTouchCallback(LitePacket.SYS_D_CAM_VERT_IDL, 0)
                    } finally {
                        isPressed1.value = false
                    }
                })
            },
            contentAlignment = Alignment.TopStart
        ) {
            // The help label here sits in a 90 by 74dp slot pinned to its bottom-end corner,
            // unlike the raise label's top-end placement.
            if (isDescription) Text(
                stringResource(R.string.help_lift_down),
                Modifier.padding(horizontal = 15.dp, vertical = 18.dp)
                    .size(90.dp, 74.dp).align(Alignment.TopEnd)
                    .wrapContentSize(Alignment.BottomEnd, false),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.W700
            ) else Image(
                painterResource(R.drawable.camera_down_icon),
                "camera_down_icon",
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 18.dp)
                    .size(74.dp, 96.dp)
            )
        }
    }
}

/**
 * Handler-mode lift block: two full-width 280 by 180dp buttons pinned to the top and bottom of the
 * box, with the height bar centred on the right edge. It behaves like HeadEvent, except that alpha
 * fades only the bar here.
 */
@Composable
fun HeadEventHandler(
    modifier: Modifier = Modifier,
    isDisable: Boolean = true,
    alpha: Float = 1f,
    isDescription: Boolean = false,
    craneHeight: Int = 0,
    craneHeightMax: Int = -1,
    onCraneSeek: ((Int) -> Unit)? = null,
    onTouchCallback: (command: Int, percentage: Int) -> Unit = { command, percentage -> },
) {
    val craneFullScale = craneFullScale(craneHeightMax)
    Box(
        modifier = modifier.paint(
            painterResource(R.drawable.head_handler_bg),
            contentScale = ContentScale.FillBounds
        ),
        contentAlignment = Alignment.TopCenter
    ) {
        // Each button keeps its own pressed flag, so holding one highlights only that one.
        val isPressed = remember { mutableStateOf(false) }
        // The 40dp of vertical padding comes after the size, leaving the icon a 280 by 100dp area
        // inside the 180dp-tall highlight.
        Box(
            modifier = Modifier.background(
                if (isPressed.value) BrightLime else Color.Transparent,
                RoundedCornerShape(20.dp)
            ).size(280.dp, 180.dp).padding(vertical = 40.dp).pointerInput(Unit) {
                // Sends the raise command on touch-down and the idle command once the finger lifts
                // or the press is cancelled; the finally block clears the highlight.
                detectTapGestures(onPress = {
                    isPressed.value = true
                    onTouchCallback(LitePacket.SYS_D_CAM_VERT_INC, 0)
                    try {
                        tryAwaitRelease()
                        onTouchCallback(LitePacket.SYS_D_CAM_VERT_IDL, 0)
                    } finally {
                        isPressed.value = false
                    }
                })
            },
            contentAlignment = Alignment.TopStart
        ) {
            //camera_up_icon
            if (isDescription) Text(
                stringResource(R.string.help_lift_up),
                Modifier.align(Alignment.Center)
                    .wrapContentSize(Alignment.TopEnd, false),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.W700,
                textAlign = TextAlign.End
            ) else Image(
                painterResource(R.drawable.camera_up_icon),
                "camera_up_icon",
                modifier = Modifier.fillMaxSize()
            )
        }
        val isPressed1 = remember { mutableStateOf(false) }
        // Two 180dp buttons in a 421dp box leave a 61dp gap between them, shorter than the 136dp
        // bar. The bar at centre-end therefore overlaps both buttons.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).background(
                if (isPressed1.value) BrightLime else Color.Transparent,
                RoundedCornerShape(20f)
            ).size(280.dp, 180.dp).padding(vertical = 40.dp).pointerInput(Unit) {
                // Mirrors the raise handler with DEC on touch-down and IDL after release.
                detectTapGestures(onPress = {
                    isPressed1.value = true
                    onTouchCallback(LitePacket.SYS_D_CAM_VERT_DEC, 0)
                    try {
                        tryAwaitRelease()
                        onTouchCallback(LitePacket.SYS_D_CAM_VERT_IDL, 0)
                    } finally {
                        isPressed1.value = false
                    }
                })
            },
            contentAlignment = Alignment.TopStart
        ) {
            // In help mode the label is centred in the button's padded area instead of the
            // full-size icon.
            if (isDescription) Text(
                stringResource(R.string.help_lift_down),
                Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.W700
            ) else Image(
                painterResource(R.drawable.camera_down_icon),
                "zoom_add_icon",
                modifier = Modifier.fillMaxSize()
            )
        }
        // Composed last in the Box, the bar draws over the parts of both buttons it overlaps. Its
        // progress and drag rules are the same as in HeadEvent.
        VerticalCapsuleProgressBar(
            Modifier.align(Alignment.CenterEnd)
                .padding(end = 12.dp)
                .size(16.dp, 136.dp).alpha(alpha),
            progress = craneHeight / craneFullScale,
            progressColor = if (isDisable) Color.Gray else Color.White,
            draggable = !isDisable && onCraneSeek != null
        ) { onCraneSeek?.invoke((it * 100).roundToInt()) }
    }
}


/**
 * Returns the crane height that fills the bar: the reported maximum when positive, otherwise the
 * default. Zero or a negative value such as the -1 parameter default never reaches the division,
 * so progress is never divided by zero.
 */
private fun craneFullScale(craneHeightMax: Int): Float =
    if (craneHeightMax > 0) craneHeightMax.toFloat() else CRANE_HEIGHT_MAX_DEFAULT.toFloat()

/**
 * Used only by craneFullScale as its fallback scale.
 */
private const val CRANE_HEIGHT_MAX_DEFAULT = 166 // 起重臂初始参数
