/*
 * Draws the top status bar of the main screen as one large Compose layout, which slides away
 * whenever the view is full screen. TopStartComponent reads config and state from MainViewModel
 * and passes them, along with two callbacks, to the stateless TopStartComponentContent. The
 * content maps these values onto storage bars, link and disconnect icons, crawler roll and pitch
 * gauges, camera pan and tilt readouts, an emergency-stop button, a request-control button, and
 * distance and speed panels. Most positions are fractions of the measured width or height, and
 * several panels open navigator routes when clicked. The preview sets LocalInspectionMode, so
 * device lookups are skipped and storage bars show as full.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.blankj.utilcode.util.DeviceUtils
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteDeviceConnectDialog
import com.garnelio.robot.cctv.navigation.RouteDistancePopup
import com.garnelio.robot.cctv.navigation.RouteSetSheet
import com.garnelio.robot.cctv.ui.components.AdjustableCircleView
import com.garnelio.robot.cctv.ui.components.AutoResizeText
import com.garnelio.robot.cctv.ui.components.CustomProgressBar
import com.garnelio.robot.cctv.ui.screens.main.dialog.SettingsTab
import com.garnelio.robot.cctv.utils.absPtzPitchAngle
import com.garnelio.robot.cctv.utils.angleToValue
import com.garnelio.robot.cctv.utils.ptzRollDisplayAngle
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toSpeed
import com.garnelio.robot.cctv.utils.toSpeedUnit
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import org.koin.androidx.compose.koinViewModel

/**
 * Octagon used to outline the emergency-stop button. Each corner is cut by a 45° leg of min(width,
 * height) / (2 + √2), which makes the octagon regular. On the 85dp button the leg is 85 / 3.414 ≈
 * 24.9, so the flat top edge runs from 24.9 to 60.1. Its length is about 35.2, which equals
 * 24.9·√2, the length of each diagonal edge.
 */
private val OctagonShape = GenericShape { size, _ ->
    val side = min(size.width, size.height) / (sqrt(2f) + 2f)
    // The path starts at the left end of the top edge and goes clockwise. It ends on the left
    // edge, and close() joins that point back to the start.
    moveTo(side, 0f)
    lineTo(size.width - side, 0f)
    lineTo(size.width, side)
    lineTo(size.width, size.height - side)
    lineTo(size.width - side, size.height)
    lineTo(side, size.height)
    lineTo(0f, size.height - side)
    lineTo(0f, side)
    close()
}

/**
 * Connects the view model to the stateless content. Config is collected as lifecycle-aware state,
 * so a new value recomposes the bar. viewState and cctvViewState are read straight from the model.
 * The navigator may be null, and then every navigation click does nothing.
 */
@Composable
fun TopStartComponent(
    navigator: Navigator? = null,
    model: MainViewModel = koinViewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it is started again.
    val config by model.configState.collectAsStateWithLifecycle()
    // with(model) lets viewState, cctvViewState and the obtainControlPermissions reference resolve
    // against the model.
    with(model) {
        // The power callback passes the negation of the current isClosePower flag, so each press
        // asks for the opposite of the present state.
        TopStartComponentContent(
            config = config, viewState = viewState, cctvViewState = cctvViewState,
            fullScreened = viewState.fullScreened, storageList = viewState.storageList,
            navigator = navigator,
            onObtainControlPermissions = ::obtainControlPermissions,
            onCloseSystemPower = { emergencyStop(viewState.isClosePower.not()) }
        )
    }
}

/**
 * Stateless body, so the preview can drive it with default objects. Every visual decision comes
 * from the passed config and state objects. Only the press-state interaction sources are held in
 * local state.
 */
@Composable
private fun TopStartComponentContent(
    config: AppConfig, viewState: MainState, cctvViewState: CctvViewState,
    fullScreened: Boolean, storageList: List<StorageInfo>,
    navigator: Navigator?,
    onObtainControlPermissions: () -> Unit, onCloseSystemPower: () -> Unit,
) {

    // Shown only when not full screen. The slide offset is minus the full height, so the bar
    // enters from above the top edge and leaves the same way.
    AnimatedVisibility(
        visible = fullScreened.not(),
        enter = slideInVertically { -it }, exit = slideOutVertically { -it },
    ) {
        // The outer box fixes the height at 225dp. Its maxWidth and maxHeight scale the padding of
        // the widgets placed directly inside it.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(225.dp)) {
            // This inner box has its own constraints. Any maxWidth used inside it therefore refers
            // to this narrower background strip, not to the full bar.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth(0.7481602f)
                    .height(130.dp)
                    .paint(
                        painterResource(R.drawable.top_start_bg),
                        contentScale = ContentScale.FillBounds,
                    )
            ) {

                // The logo is centred vertically at the start of the strip. Its start padding
                // scales with the strip width.
                Image(
                    painter = painterResource(R.drawable.logo_icon),
                    contentDescription = "logo",
                    modifier = Modifier
                        .padding(start = maxWidth * 0.0449f)
                        .fillMaxHeight(0.692307f)
                        .fillMaxWidth(0.14882506f)
                        .align(Alignment.CenterStart),
                )

                // This is true in previews and tooling. There, storage progress is forced to full
                // and DeviceUtils is never called.
                val composeInspection = LocalInspectionMode.current
                // The width is fixed at 600dp and anchored by end padding. The storage group
                // therefore keeps its size while its position follows the strip width.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = maxWidth * 0.4735f)
                        .width(600.dp)
                        .fillMaxHeight(0.46153846f),
                    horizontalArrangement =
                        if (storageList.size > 2) Arrangement.spacedBy(10.dp) else Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Adds one row per storage entry. An empty list draws nothing. With more than
                    // two entries the rows are packed 10dp apart; otherwise they are spread
                    // evenly.
                    storageList.forEach { storage ->
                        Row(
                            modifier = Modifier.height(40.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The label is left out when empty, so the row starts with the icon.
                            if (storage.label.isNotEmpty()) {
                                Text(
                                    storage.label,
                                    color = Charcoal, fontSize = 26.sp, fontWeight = FontWeight.W800
                                )
                            }
                            Image(
                                painter = painterResource(R.drawable.storage_icon),
                                contentDescription = "storage",
                                modifier = Modifier.size(width = 40.dp, height = 32.dp),
                            )
                            // In a preview the bar is shown full (1f) instead of the real storage
                            // progress.
                            CustomProgressBar(
                                progress = if (composeInspection) 1f else storage.progress,
                                modifier = Modifier.size(width = 124.dp, height = 28.dp),
                            )
                        }
                    }
                }

                // A device model starting with "rk" turns this into the patrol-device case. There,
                // the connect dialog is disabled and the model name replaces the Wi-Fi name. In a
                // preview it is always false.
                val isPatrolDevice = if (composeInspection) false else DeviceUtils.getModel().startsWith("rk")
                Row(
                    modifier = Modifier
                        .padding(start = maxWidth * 0.82f)
                        .height(60.dp)
                        .width(300.dp)
                        .align(Alignment.TopStart)
                        .clickable(onClick = {
                            if (!isPatrolDevice) navigator?.navigate(RouteDeviceConnectDialog)
                        }),
                    horizontalArrangement = Arrangement.spacedBy(
                        5.dp,
                        Alignment.CenterHorizontally
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Connected means the pad IP starts with the configured subnet as a plain
                    // string prefix. It drives both the icon choice and its tint.
                    val padConnected = cctvViewState.padIp.startsWith(config.deviceSubnet)
                    Icon(
                        painter = painterResource(
                            if (padConnected) {
                                R.drawable.connect_icon
                            } else {
                                R.drawable.icon_disconnect
                            }
                        ),
                        contentDescription = "connect_icon",
                        modifier = Modifier.size(width = 64.dp, height = 42.6667.dp),
                        tint = if (padConnected) Charcoal else Color.Red
                    )

                    // Shows the configured Wi-Fi name, except on a patrol device outside preview,
                    // where it shows the device model. The font shrinks from 28sp down to 12sp at
                    // most to fit.
                    AutoResizeText(
                        text = if (composeInspection || isPatrolDevice.not()) config.wifiName else DeviceUtils.getModel(),
                        modifier = Modifier.padding(start = 10.dp),
                        style = TextStyle(color = Color.White),
                        minFontSize = 12.sp,
                        targetFontSize = 28.sp
                    )
                }
            }

            // These icons are placed from fractions of the outer box's width and height. They
            // appear only for links that are down, so when both are connected the row is empty.
            Row(
                modifier = Modifier
                    .padding(
                        start = maxWidth * 0.612f,
                        top = maxHeight * 0.33f
                    ),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (cctvViewState.cableConnected.not()) {
                    // Color.Unspecified leaves the drawable's own colours untouched.
                    Icon(
                        painter = painterResource(R.drawable.vehicle_icon_fail),
                        contentDescription = "cable_disconnected",
                        modifier = Modifier.size(width = 55.dp, height = 30.dp),
                        tint = Color.Unspecified
                    )
                }
                if (cctvViewState.crawlerConnected.not()) {
                    Icon(
                        painter = painterResource(R.drawable.icon_crawler_fail),
                        contentDescription = "crawler_disconnected",
                        modifier = Modifier.size(width = 39.dp, height = 30.dp),
                        tint = Color.Unspecified
                    )
                }
            }

            // Roll gauge. The whole column, icon and number together, is rotated by the negative
            // roll angle. Tapping it opens the settings sheet on the Preferences tab.
            Column(
                modifier = Modifier
                    .padding(
                        start = maxWidth * 0.19671875f,
                        top = maxHeight * 0.455555f
                    )
                    .align(Alignment.TopStart)
                    .rotate(-cctvViewState.crawlerRollAngle)
                    .clickable(onClick = {
                        navigator?.navigate(RouteSetSheet(tab = SettingsTab.Preferences))
                    }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The alarm uses the magnitude and a strict test. With rollOverAlarm 10, a roll of
                // -12 turns icon and text yellow, while a roll of exactly 10 stays normal.
                val prohibit = abs(cctvViewState.crawlerRollAngle) > config.rollOverAlarm
                Icon(
                    painter = painterResource(R.drawable.head_angle_icon),
                    contentDescription = "head_angle",
                    modifier = Modifier.size(width = 201.dp, height = 58.78.dp),
                    tint = if (prohibit) Color.Yellow else BlueGrey
                )
                Text(
                    text = "${cctvViewState.crawlerRollAngle}°",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = if (prohibit) Color.Yellow else Color.White, fontSize = 28.sp
                )
            }

            // Pitch gauge. It is built the same way as the roll gauge but uses the pitch angle and
            // pitchOverAlarm, and sits further right in the bar.
            Column(
                modifier = Modifier
                    .padding(
                        start = maxWidth * 0.294629f,
                        top = maxHeight * 0.455555f
                    )
                    .align(Alignment.TopStart)
                    .rotate(-cctvViewState.crawlerPitchAngle)
                    .clickable(onClick = {
                        navigator?.navigate(RouteSetSheet(tab = SettingsTab.Preferences))
                    }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same strict magnitude test as roll. With pitchOverAlarm 15, a pitch of 16 or -16
                // turns icon and text yellow.
                val prohibit = abs(cctvViewState.crawlerPitchAngle) > config.pitchOverAlarm
                Icon(
                    painter = painterResource(R.drawable.car_angle_icon1),
                    contentDescription = "head_angle",
                    modifier = Modifier.size(width = 201.dp, height = 58.51.dp),
                    tint = if (prohibit) Color.Yellow else BlueGrey
                )
                Text(
                    text = "${cctvViewState.crawlerPitchAngle}°",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = if (prohibit) Color.Yellow else Color.White, fontSize = 28.sp
                )
            }

            // Camera head readout: pan text on the left, a dial in the middle and tilt text on the
            // right. The top offset is fixed at 80dp while the start offset scales with width.
            Row(
                modifier = Modifier
                    .padding(
                        start = maxWidth * 0.609375f,
                        top = 80.dp
                    )
                    .align(Alignment.TopStart),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The pan string resource is formatted with the display form of the head's roll
                // relative to the crawler. The text is right-aligned so it ends next to the dial.
                Text(
                    text = stringResource(
                        R.string.pan,
                        cctvViewState.ptzRollAngleToCrawler.ptzRollDisplayAngle()
                    ),
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .width(140.dp),
                    color = Color.White, fontSize = 28.sp, textAlign = TextAlign.End
                )

                // The dial's value comes from the pitch angle through angleToValue. The dial is
                // rotated by the same relative roll that the pan text shows, so the two always
                // match.
                AdjustableCircleView(
                    modifier = Modifier
                        .padding(horizontal = 5.dp)
                        .size(120.dp, 120.dp),
                    value = cctvViewState.ptzPitchAngle.angleToValue(),
                    size = 110.dp,
                    rotationDegrees = cctvViewState.ptzRollAngleToCrawler,
                )

                // The tilt string resource is formatted with absPtzPitchAngle of the pitch. The
                // text is aligned to the row bottom, like the pan text.
                Text(
                    text = stringResource(
                        R.string.titl,
                        cctvViewState.ptzPitchAngle.absPtzPitchAngle()
                    ),
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .width(140.dp),
                    color = Color.White, fontSize = 28.sp
                )
            }

            // Emergency-stop area. The red image is always drawn, and the button on top of it
            // appears only when cable control is available.
            Box(
                modifier = Modifier
                    .fillMaxHeight(0.688889f)
                    .fillMaxWidth(0.291775f)
                    .align(Alignment.BottomCenter),
            ) {
                Image(
                    painter = painterResource(R.drawable.estop_red),
                    contentDescription = "estop", modifier = Modifier.fillMaxWidth()
                )

                // Remembered so the press state survives recomposition. It is the interaction
                // source handed to the button's clickable.
                val emergencyInteractionSource = remember { MutableInteractionSource() }
                val isEmergencyPressed by emergencyInteractionSource.collectIsPressedAsState()

                // Without cable control, no stop button is shown and onCloseSystemPower cannot be
                // triggered from here.
                if (cctvViewState.cableControl()) {
                    // The border is the custom-red literal only when emergencyState is not 1 and
                    // power is not closed. In every other case it is BrightLime.
                    Box(modifier = Modifier
                        .size(85.dp)
                        .align(Alignment.BottomCenter)
                        .border(
                            3.dp, if (cctvViewState.emergencyState != 1 && viewState.isClosePower.not())
                                Color(0xFFBF1432) else BrightLime, OctagonShape
                        )
                        .clickable(
                            interactionSource = emergencyInteractionSource,
                            onClick = { onCloseSystemPower() }
                        ), contentAlignment = Alignment.Center) {
                        Icon(
                            painter = painterResource(R.drawable.vector_six),
                            contentDescription = "estop",
                            modifier = Modifier.fillMaxSize(),
                            tint = Color(0xFFBF1432),
                        )
                        // The label is the localized stop string while power is not closed, and
                        // the literal "ESTOP" once it is. The font drops from 24sp to 20sp when
                        // emergencyState is 1.
                        AutoResizeText(
                            text = if (viewState.isClosePower.not()) stringResource(R.string.stop_label) else "ESTOP",
                            style = TextStyle(
                                color = Color.White,
                                fontSize = if (cctvViewState.emergencyState == 1) 20.sp else 24.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                }
            }

            // The request-control button appears only when canControl() is false. It is added to
            // the composition and removed again as that value changes.
            if (cctvViewState.canControl().not()) {
                val interactionSource = remember { MutableInteractionSource() }
                // The indication is null, so the pressed look comes only from isPressed swapping
                // the drawable and the text colour to BrightTeal.
                val isPressed by interactionSource.collectIsPressedAsState()

                Row(
                    modifier = Modifier
                        .padding(start = 24.dp)
                        .align(Alignment.BottomStart)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onObtainControlPermissions() }
                        ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(
                            if (isPressed) R.drawable.btn_author_no_pre else R.drawable.btn_author_no
                        ),
                        contentDescription = "request_control",
                        modifier = Modifier.size(96.dp),
                    )
                    Text(
                        text = stringResource(R.string.request_control),
                        color = if (isPressed) BrightTeal else Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The centre logo is drawn after the earlier siblings, so it lies above them. The
            // short click does nothing, and a long press calls onObtainControlPermissions even
            // when the request button is hidden.
            Image(
                painter = painterResource(R.drawable.logo_center),
                contentDescription = "logo_center",
                modifier = Modifier
                    .fillMaxHeight(0.688889f)
                    .fillMaxWidth(0.28346f)
                    .align(Alignment.TopCenter)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { onObtainControlPermissions() }
                    ),
            )

            // The distance panel is fixed at 280 by 145dp with 20dp top and end padding. Tapping
            // it opens the distance popup, just like the speed panel.
            Column(
                modifier = Modifier
                    .padding(top = 20.dp, end = 20.dp)
                    .size(width = 280.dp, height = 145.dp)
                    .paint(
                        painterResource(R.drawable.main_kuang_bg),
                        contentScale = ContentScale.FillBounds
                    )
                    .align(Alignment.TopEnd)
                    .clickable(onClick = {
                        navigator?.navigate(RouteDistancePopup())
                    }),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The warning applies only when retract-stop is enabled. It uses a strict
                // less-than, so with retractStop 5 a distance of 4.2 turns the number red, while 5
                // does not.
                val overRetract =
                    config.retractStopEnabled && cctvViewState.absDis < config.retractStop

                // Builds the number and unit as separate spans: the value at 48sp, red or white,
                // with a trailing space, then the unit at 36sp in OliveGreen. The span colours
                // override the Text defaults.
                val text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = if (overRetract) Color.Red else Color.White,
                            fontSize = 48.sp
                        )
                    ) {
                        // The distance is converted for the configured unit type before it is
                        // shown, and the unit label comes from the same unit type.
                        append("${cctvViewState.absDis.toDistance(config.unitType)} ")
                    }
                    withStyle(style = SpanStyle(color = OliveGreen, fontSize = 36.sp)) {
                        append(config.unitType.toUnit())
                    }
                }
                Text(
                    text = text,
                    color = Color.White, fontSize = 48.sp
                )
                Icon(
                    painter = painterResource(R.drawable.abs_dis_icon),
                    contentDescription = "absDist",
                    tint = OliveGreen
                )
            }

            // The 310dp end padding places this panel left of the distance panel. That panel takes
            // 20 + 280 = 300dp from the edge, which leaves a 10dp gap.
            Column(
                modifier = Modifier
                    .padding(
                        top = 20.dp,
                        end = 310.dp,
                    )
                    .size(
                        width = 293.39f.dp,
                        height = 145.dp
                    )
                    .paint(
                        painterResource(R.drawable.speed_bg),
                        contentScale = ContentScale.FillBounds
                    )
                    .align(Alignment.TopEnd)
                    .clickable(onClick = {
                        navigator?.navigate(RouteDistancePopup())
                    }),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Compares the magnitude against the limit, so reverse speed counts too. With
                // speedLimit 0.5, a cableSpeed of -0.6 turns the number red.
                val speedOverstep = abs(cctvViewState.cableSpeed) > config.speedLimit

                // Laid out the same way as the distance text: the value converted for the unit
                // type at 48sp, then the speed unit at 36sp in OliveGreen.
                val speed = buildAnnotatedString {
                    withStyle(style = SpanStyle(
                        color = if (speedOverstep) Color.Red else Color.White,
                        fontSize = 48.sp
                    )
                    ) {
                        append("${cctvViewState.cableSpeed.toSpeed(config.unitType)} ")
                    }
                    withStyle(
                        style = SpanStyle(
                            color = OliveGreen,
                            fontSize = 36.sp
                        )
                    ) {
                        append(config.unitType.toSpeedUnit())
                    }
                }
                Text(
                    text = speed,
                    color = Color.White, fontSize = 48.sp
                )
                // The icon is aligned to the column start with 32dp padding, while the text above
                // it stays centred.
                Icon(
                    painter = painterResource(R.drawable.speed_icon),
                    contentDescription = "absDist",
                    modifier = Modifier
                        .padding(start = 32.dp)
                        .size(53.dp)
                        .align(Alignment.Start),
                    tint = OliveGreen
                )
            }
        }
    }
}

/**
 * Renders the bar with default AppConfig, MainState and CctvViewState, an empty storage list and a
 * null navigator. Clicks do nothing here, and inspection mode skips the DeviceUtils calls.
 */
@Preview
@Composable
private fun TopStartComponentPreview() = PipeCrawlerTheme {
    Column {
        TopStartComponentContent(
            config = AppConfig(), viewState = MainState(), cctvViewState = CctvViewState(),
            fullScreened = false, storageList = emptyList(),
            navigator = null,
            onObtainControlPermissions = {}, onCloseSystemPower = {}
        )
    }
}
