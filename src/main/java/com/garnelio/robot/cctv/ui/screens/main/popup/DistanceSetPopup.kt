/*
 * Builds a settings popup that overlays the camera screen, where tapping outside the panels closes
 * it through onDismiss. Inside the main panel a remembered flag switches between the section list
 * and a NumericKeypad. The model's disState.disType chooses which setting the keypad edits, and
 * the index passed to model.showKeypad matches those branches: 0 is absolute compensation, 1 is
 * relative compensation, 2 is the auto retract buffer and 3 is the speed limit. Two side panels
 * show live cable speed and relative distance from model.cctvViewState. Both panels are converted
 * with config.unitType, which comes from model.configState.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.ui.components.AutoResizeText
import com.garnelio.robot.cctv.ui.components.CustomLabel
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.cctv.ui.components.NumericKeypad
import com.garnelio.robot.cctv.utils.toDistance
import com.garnelio.robot.cctv.utils.toSpeed
import com.garnelio.robot.cctv.utils.toSpeedUnit
import com.garnelio.robot.cctv.utils.toUnit
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DarkGrey
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.MediumGrey
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import com.garnelio.robot.pipecrawler.ui.theme.cornerSize
import kotlin.math.abs
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun DistanceSetPopup (
    model: DistanceSetViewModel = koinViewModel(),
    type: Int = 0,
    onDismiss: () -> Unit = {}
) {
    // Collected with lifecycle awareness, so every config read below, such as the offsets,
    // unitType and speedLimit, recomposes the popup when the stored configuration changes.
    val config by model.configState.collectAsStateWithLifecycle()

    // The full-screen box is the dismiss target, so a tap anywhere that no inner clickable
    // consumes closes the popup. Children default to the top-end corner.
    Box(modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss), contentAlignment = Alignment.TopEnd) {
        // The main settings panel has a fixed size of 935 by 960 dp, and its background image is
        // stretched to those bounds with FillBounds.
        Box(
            modifier = Modifier
                .padding(top = 20.dp, end = 20.dp)
                .size(935.dp, 960.dp)
                .paint(
                    painter = painterResource(R.drawable.distance_bg),
                    contentScale = ContentScale.FillBounds
                )
        ) {
            // This is plain remember, so the keypad flag starts false each time the popup enters
            // composition. It is kept here, not in the model, so the list and keypad swap without
            // a model round trip.
            val showKeypad = remember { mutableStateOf(false) }

            // The content area sits 210 dp below the panel top and is 615 dp wide, which leaves
            // the panel's right side for the readout boxes drawn by the outer Box.
            Box(
                modifier = Modifier
                    .padding(top = 210.dp)
                    .fillMaxHeight()
                    .width(615.dp)
                    .padding(10.dp)
                    .clickable(onClick = {}), // consume clicks so they don't reach the dismissing outer box
            ) {
                if (showKeypad.value) {
                    // ===== 키패드 화면 =====
                    val disType = model.disState.disType
                    // Any disType outside 0 to 2 falls through to the speed-limit title, the same
                    // fallback the initial value uses below.
                    val title = stringResource(when (disType) {
                        0 -> R.string.absolute_compensation
                        1 -> R.string.relative_compensation
                        2 -> R.string.auto_retract_buffer
                        else -> R.string.speed_limit
                    })

                    // The stored value is converted to the display unit before it reaches the
                    // keypad, so the user edits it in the unit shown. For the two compensation
                    // settings only the first element of the stored pair is shown.
                    val initialValue = when (model.disState.disType) {
                        0 -> config.absDisOfferSet.first.toDistance(config.unitType).toFloat()
                        1 -> config.relaDisOfferSet.first.toDistance(config.unitType).toFloat()
                        2 -> config.retractStop.toDistance(config.unitType).toFloat()
                        else -> config.speedLimit.toSpeed(config.unitType).toFloat()
                    }

                    // Only disType 3 is a speed, so it alone takes the speed unit. Every other
                    // type uses the distance unit.
                    val unit = when (model.disState.disType) {
                        3 -> config.unitType.toSpeedUnit()
                        else -> config.unitType.toUnit()
                    }

                    // The keypad's dismiss only returns to the list. A confirm passes the typed
                    // value to saveInputVal as a Float, in the display unit, and which setting it
                    // lands in is left to the model.
                    NumericKeypad(
                        modifier = Modifier.fillMaxSize().padding(20.dp).align(Alignment.Center),
                        title = title,
                        unit = unit,
                        value = initialValue,
                        onDismiss = {
                            showKeypad.value = false
                        },
                        onConfirm = { value ->
                            model.saveInputVal(value.toFloat())
                            if (model.disState.disType < 2) {
                                // For disType 0 and 1, the compensation settings, a confirm closes
                                // the whole popup. The popup's own readouts show the new offsets,
                                // so there is nothing left to do in the list.
                                onDismiss()
                            } else {
                                // For the retract buffer and the speed limit, a confirm returns to
                                // the list, so the updated value shows in GeneralSection.
                                showKeypad.value = false
                            }
                        }
                    )

                } else {
                    // ===== 메인 리스트 화면 =====
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // DistanceSection reports 1 for the manual-entry button and 0 for the zero
                        // button. Manual entry turns the keypad on first, then tells the model
                        // which setting is being edited.
                        DistanceSection(title = stringResource(id = R.string.distance_1)) {
                            if (it == 1) {
                                showKeypad.value = true
                                model.showKeypad(0)
                            } else {
                                // This call passes no index, while the relative section below
                                // passes 1.
                                model.saveZero()
                            }
                        }

                        // The relative section follows the same pattern as the absolute one, with
                        // keypad type 1 and saveZero(1).
                        DistanceSection(title = stringResource(id = R.string.distance_2)) {
                            if (it == 1) {
                                showKeypad.value = true
                                model.showKeypad(1)
                            } else {
                                // The keypad flag is cleared before zeroing, so this branch leaves
                                // the list showing.
                                showKeypad.value = false
                                model.saveZero(1)
                            }
                        }

                        // GeneralSection has no state of its own. The unit index, the retract
                        // toggle and keypad requests 2 or 3 all come back here and go to the
                        // model.
                        GeneralSection(
                            config = config,
                            onOptionSelected = { model.saveUnit(it) },
                            onRetractStopEnabledChange = { model.saveRetractStopEnabled(it) },
                            onClickBack = {
                                showKeypad.value = true
                                model.showKeypad(it)
                            }
                        )
                    }
                }
            }
        }

        // The cable-speed readout sits 310 dp from the right edge, which puts it beside the
        // relative-distance box. Both are aligned to the top end of the outer Box.
        Column(
            modifier = Modifier
                .padding(top = 20.dp, end = 310.dp)
                .size(293.39.dp, 145.dp)
                .paint(
                    painter = painterResource(R.drawable.speed_bg),
                    contentScale = ContentScale.FillBounds
                )
                .align(Alignment.TopEnd),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The raw cable speed is compared with the raw limit before any unit conversion, so
            // the result does not depend on unitType. Taking the absolute value lets reverse
            // motion count as well. For example, a speed of -12 against a limit of 10 gives 12 >
            // 10, so the number turns red. A speed exactly equal to the limit stays white.
            val overspeed = abs(model.cctvViewState.cableSpeed) > config.speedLimit

            // Two spans make one line: the converted speed value at 48 sp, then the speed unit in
            // smaller olive text.
            Text(text = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = if (overspeed) Color.Red else Color.White,
                        fontSize = 48.sp
                    )
                ) {
                    append("${
                        model.cctvViewState.cableSpeed.toSpeed(config.unitType)
                    } ")
                }
                withStyle(
                    SpanStyle(
                        color = Color(0xFF79804C),
                        fontSize = 36.sp
                    )
                ) {
                    append(config.unitType.toSpeedUnit())
                }
            }, color = Color.White, fontSize = 48.sp)

            // The icon is pinned to the start of the otherwise centred column, inset by 32 dp.
            Icon(
                modifier = Modifier
                    .padding(start = 32.dp)
                    .size(53.dp)
                    .align(Alignment.Start),
                painter = painterResource(R.drawable.speed_icon),
                contentDescription = "absDist",
                tint = OliveGreen
            )
        }
        // This box sits 175 dp from the top and 20 dp from the right, inside the main panel's
        // top-right area that the 210 dp content padding leaves free.
        Column(
            modifier = Modifier
                .padding(top = 175.dp, end = 20.dp)
                .size(280.dp, 145.dp)
                .paint(
                    painter = painterResource(R.drawable.fps_popup_bg),
                    contentScale = ContentScale.FillBounds
                )
                .align(Alignment.TopEnd),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The value is relativeDis from the live view state, converted to the current distance
            // unit, followed by that unit label.
            Text(text = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        fontSize = 48.sp
                    )
                ) {
                    append("${
                        model.cctvViewState.relativeDis.toDistance(config.unitType)
                    } ")
                }
                withStyle(
                    SpanStyle(
                        color = OliveGreen,
                        fontSize = 36.sp
                    )
                ) {
                    append(config.unitType.toUnit())
                }
            }, color = Color.White, fontSize = 48.sp)

            Icon(
                painter = painterResource(R.drawable.relative_dis_icon),
                contentDescription = "absDist",
                tint = OliveGreen
            )
        }
    }
}

/**
 * Draws a titled card with two buttons that report 0 for zero and 1 for manual entry through
 * entryCallback. The caller decides what each code does for its setting.
 */
@Composable
fun DistanceSection(title: String, entryCallback: (Int) -> Unit = {}) {
    Surface(shape = RoundedCornerShape(cornerSize), color = MediumGrey,
        modifier = Modifier
            .fillMaxWidth()
            .height(190.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The zero button has a fixed 194 by 54 dp size. The manual-entry button only has
                // a 194 dp minimum width, so it can widen to fit longer text.
                ActionButton(
                    modifier = Modifier
                        .padding(end = 30.dp)
                        .size(194.dp, 54.dp),
                    text = stringResource(R.string.zero),
                    onClick = {
                        entryCallback(0)
                    }
                )
                ActionButton(
                    modifier = Modifier
                        .widthIn(min = 194.dp)
                        .height(54.dp),
                    text = stringResource(R.string.manual_entry),
                    onClick = {
                        entryCallback(1)
                    }
                )
            }
        }
    }
}

/**
 * Draws the general settings card: the unit picker, the retract buffer row and the speed limit
 * row. It reads everything from config and reports every change through callbacks, so it holds no
 * state itself. onClickBack receives 2 for the retract buffer and 3 for the speed limit, matching
 * the keypad's disType codes.
 */
@Composable
fun GeneralSection(
    config: AppConfig = AppConfig(),
    onOptionSelected: (Int) -> Unit = {},
    onRetractStopEnabledChange: (Boolean) -> Unit = {},
    onClickBack: (Int) -> Unit = {}
) {
    Surface(shape = RoundedCornerShape(cornerSize), color = MediumGrey,
        modifier = Modifier
            .fillMaxWidth()
            .height(330.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.general),
                color = Color.Black,
                fontSize = 30.sp,
                fontWeight = FontWeight.W800
            )
            // The spinner shows config.unitType as the selected index and passes the chosen index
            // back unchanged. The array order must therefore match the unitType codes that toUnit,
            // toSpeedUnit and the conversions read.
            val units = stringArrayResource(R.array.units).toList()

            CustomSpinner(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(54.dp),
                label = stringResource(R.string.units),
                labelWidth = 250.dp,
                selectedIndex = config.unitType,
                contentColor = DarkGrey,
                options = units,
                properties = PopupProperties(clippingEnabled = false, usePlatformDefaultWidth = true),
                onOptionSelected = { index, _ -> onOptionSelected(index) },
            )

            // The retract value is shown as "value unit" in the current unit. One flag,
            // retractStopEnabled, drives both the value button and the toggle.
            RetractStopSettingRow(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(54.dp),
                label = stringResource(id = R.string.auto_retract_buffer),
                labelWidth = 250.dp,
                option = "${ config.retractStop.toDistance(config.unitType)} ${config.unitType.toUnit()}",
                enabled = config.retractStopEnabled,
                onEnabledChange = onRetractStopEnabledChange,
                onClicked = { onClickBack(2) }
            )

            // The speed limit label has no enable switch. Tapping it always asks for the keypad
            // with type 3.
            CustomLabel(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(54.dp),
                label = stringResource(id = R.string.speed_limit),
                labelWidth = 250.dp,
                option = "${ config.speedLimit.toSpeed(config.unitType)} ${config.unitType.toSpeedUnit()}",
                onClicked = { onClickBack(3) }
            )
        }
    }
}

/**
 * Lays out a label, a value button and a toggle in one row. When enabled is false the value button
 * is disabled, so the value cannot be opened for editing, but the toggle stays usable to switch
 * the setting back on.
 */
@Composable
private fun RetractStopSettingRow(
    modifier: Modifier = Modifier,
    label: String,
    labelWidth: Dp,
    option: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit = {},
    onClicked: () -> Unit = {}
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label has a fixed width with end-aligned text, so labels on stacked rows line up at
        // the button edge. AutoResizeText is given 24 sp as its target size.
        AutoResizeText(
            text = label,
            modifier = Modifier
                .padding(end = 15.dp)
                .width(labelWidth),
            style = TextStyle(
                color = Color.Black,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.End
            ),
            targetFontSize = 24.sp
        )
        // The weight lets the value button take whatever width the label and the fixed 90 dp
        // toggle leave.
        ActionButton(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            text = option,
            enabled = enabled,
            onClick = onClicked
        )
        DarkToggle(
            modifier = Modifier
                .padding(start = 10.dp)
                .size(90.dp, 40.dp),
            checked = enabled,
            onCheckedChange = onEnabledChange
        )
    }
}

/**
 * Draws a Button whose fill, border and text colours follow its own pressed state. background is
 * read as a pair of pressed and idle colours, which defaults to MutedTeal when pressed and white
 * when idle.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    text: String,
    hasBorder: Boolean = true,
    background: Pair<Color, Color> = MutedTeal to Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit = {}
) {
    // The first element of the pair is the pressed fill and the second is the idle fill.
    val (pressedColor, defaultColor) = background

    // The interaction source is remembered so it survives recomposition. It is passed to the
    // Button so presses feed isPressed, which picks the colours.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The disabled state takes priority over the pressed state: a disabled button has a gray
    // border, DarkGrey text and a LightGray fill. Otherwise a pressed button uses LightOlive for
    // the border and text, and an idle one uses black. hasBorder false drops the border entirely.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if(isPressed) pressedColor else defaultColor,
            disabledContainerColor = Color.LightGray
        ),
        border = if(hasBorder) BorderStroke(2.dp, if(!enabled) Color.Gray else if(isPressed) LightOlive else Color.Black) else null,
        interactionSource = interactionSource
    ) {
        // softWrap is false, so long option text stays on one line instead of growing the button's
        // height.
        Text(text = text, color = if(!enabled) DarkGrey else if(isPressed) LightOlive else Color.Black, fontSize = 24.sp, softWrap = false)
    }
}

/**
 * This overload takes styled text with a fixed palette. It has no enabled, border or background
 * options and, unlike the String version, lets the text wrap.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    onClick: () -> Unit = {}
) {

    // The press tracking works as in the String overload: remembered, passed to the Button, and
    // read back as isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if(isPressed) MutedTeal else Color.White
        ),
        border = BorderStroke(2.dp, if(isPressed) LightOlive else Color.Black),
        interactionSource = interactionSource
    ) {
        Text(text = text, color = if(isPressed) LightOlive else Color.Black, fontSize = 24.sp)
    }
}
