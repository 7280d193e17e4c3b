/*
 * Shows a cable-reel settings popup and routes every user change back to a view model.
 * CableIntensitySetPopup gets the model through Koin and calls initTorque whenever its lifecycle
 * owner starts. It then collects configState and hands that config to the stateless
 * CableIntensitySetContent, along with lambdas that forward to the model. The content draws one
 * panel with a reel touch button, a manual/geared mode toggle, a speed slider scaled to 0..3000, a
 * tension slider scaled to 0..180 and a close button. DashedDivider is a standalone vertical
 * dashed-line helper.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.MainIconButton
import com.garnelio.robot.cctv.ui.components.MainTouchButton
import com.garnelio.robot.cctv.ui.components.VerticalSeekBar
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.cornerSize
import com.garnelio.robot.pipecrawler.ui.theme.DarkOlive
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.utils.LogPlus

@Composable
fun CableIntensitySetPopup(
    model: CableIntensityViewModel = koinViewModel(),
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    onDismiss: () -> Unit = {},
) {
    // Keying on owner means that if the owner changes, onDispose removes the old observer before a
    // new one is added. Removing it on dispose also stops the model from being called after the
    // popup leaves composition.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                androidx.lifecycle.Lifecycle.Event.ON_START -> {
                    // A newly added observer is brought up to the lifecycle's current state, so
                    // ON_START arrives at once if the owner has already started. It arrives again
                    // each time the owner returns from the background, and initTorque runs each
                    // time.
                    model.initTorque()
                }
                else -> {
                    // Events other than ON_START are only logged.
                    LogPlus.w("$event")
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose {
            // Logs when the popup leaves composition, just before the observer is detached.
            LogPlus.w("当前的状态===lifecycleOwner退出")
            owner.lifecycle.removeObserver(observer)
        }
    }
    // This recomposes on each configState emission, and collection runs only while the lifecycle
    // is at least STARTED.
    val config by model.configState.collectAsStateWithLifecycle()
    // The clutch state is read straight from cctvViewState rather than collected as a flow here.
    val crawlerClutchState = model.cctvViewState.crawlerClutchState
    // These callbacks are positional, so their order must match the parameter order of
    // CableIntensitySetContent exactly.
    CableIntensitySetContent(config, crawlerClutchState,
        { model.switchClutch() },
        { model.cableWire(it) },
        { model.switchModel(it) },
        { model.setCableSpeed(it) },
        { target, reset -> model.setCableTorque(target, reset) },
        onDismiss
    )
}

/**
 * Holds no state of its own: it renders the given config and reports every interaction through the
 * callbacks, which is what lets the preview below drive it with defaults.
 */
@Composable
fun CableIntensitySetContent(
    config: AppConfig,
    crawlerClutchState: Int,
    onSwitchClutch: () -> Unit,
    onCableWire: (Int) -> Unit,
    onSwitchModel: (Boolean) -> Unit,
    onSetCableSpeed: (Int) -> Unit,
    onSetCableTorque: (target: Int, reset: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Taps that no child consumes, including taps on empty parts of the panel, reach this
    // full-screen clickable and call onDismiss.
    Box(modifier = Modifier
        .fillMaxSize()
        .clickable(onClick = onDismiss)
        .background(color = Color.Transparent), contentAlignment = Alignment.TopEnd
    ) {
        // The panel is a fixed 830x750 dp, pinned to the top-end corner with a 350 dp top and 20
        // dp end inset. FillBounds stretches the background drawable to that size, whatever the
        // image's aspect ratio.
        Row(
            modifier = Modifier
                .padding(top = 350.dp, end = 20.dp)
                .size(830.dp, 750.dp)
                .paint(
                    painter = painterResource(id = R.drawable.take_up_bg_old),
                    contentScale = ContentScale.FillBounds
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 10.dp, bottom = 10.dp)
                    .align(Alignment.Bottom)
                    .width(160.dp)
                    .height(330.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Inverts the touch value before sending it: 0 becomes 1 and any other value
                // becomes 0, so a callback value of 0 sends onCableWire(1).
                MainTouchButton(
                    modifier = Modifier
                        .size(160.dp)
                        .align(Alignment.BottomStart),
                    iconId = R.drawable.reel_up_icon,
                    iconSize = 111.37f.dp to 84f.dp, color = LightOlive,
                    onTouchCallback = { onCableWire(if (it == 0) 1 else 0) }
                )
            }
            Column(
                modifier = Modifier
                    .width(350.dp)
                    .fillMaxHeight()
                    .padding(10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Together with the gears button this forms a toggle driven by
                    // config.cableModel. When cableModel is false, the hand button is BrightLime
                    // and the gears button uses black tint on LightOlive. When it is true, the
                    // colours swap.
                    MainButton(
                        R.drawable.hand_icon, 69.dp to 80.51.dp,
                        color = if (config.cableModel) LightOlive else BrightLime,
                        modifier = Modifier.size(160.dp),
                        onClick = { onSwitchModel(false) }
                    )
                    MainIconButton(
                        Modifier.size(160.dp), R.drawable.gears_icon,
                        tint = if (config.cableModel) Color.White else Color.Black,
                        iconSize = 111.37f.dp to 84f.dp,
                        colors = if (config.cableModel) BrightLime to LightOlive else LightOlive to BrightLime,
                        onClick = { onSwitchModel(true) }
                    )
                }
                Image(
                    painterResource(R.drawable.line_cable),
                    contentDescription = "line",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                )
                Row(
                    modifier = Modifier
                        .height(550.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .width(160.dp)
                            .fillMaxHeight()
                            .background(LightOlive, shape = RoundedCornerShape(cornerSize))
                            .align(Alignment.Bottom),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The raw speed value is shown on a second line under the label.
                        Text(
                            text = stringResource(R.string.reel_speed) + "\n${config.cableSpeed}",
                            modifier = Modifier.padding(bottom = 20.dp),
                            color = DarkOlive,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                        // Maps the stored speed to a 0..1 fraction, so 1500 gives 0.5. A drag to
                        // 0.25 sends 3000 * 0.25 = 750, and toInt truncates any fraction. The
                        // fromUser flag is not passed on for speed.
                        VerticalSeekBar(
                            config.cableSpeed / 3000f,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(379.dp),
                            trackColor = Color.Black,
                            thumbColor = Color.White,
                        ) { progress, fromUser ->
                            onSetCableSpeed((3000 * progress).toInt())
                        }
                    }
                    Column(
                        modifier = Modifier
                            .width(160.dp)
                            .fillMaxHeight()
                            .background(LightOlive, shape = RoundedCornerShape(cornerSize)),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.cable_tension) + "\n${config.cableTension}",
                            modifier = Modifier.padding(bottom = 20.dp),
                            color = DarkOlive,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                        // Tension uses a 0..180 scale, so 90 gives 0.5. A drag to 0.333 becomes
                        // 59.94, which truncates to 59. fromUser is forwarded as the reset
                        // argument of onSetCableTorque.
                        VerticalSeekBar(
                            config.cableTension / 180f,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(379.dp),
                            thumbColor = LightOlive
                        ) { progress, fromUser ->
                            onSetCableTorque((180 * progress).toInt(), fromUser)
                        }
                    }
                }
            }
            // The weighted spacer takes all remaining Row width, which pushes the close button to
            // the panel's right end.
            Spacer(modifier = Modifier.weight(1f))
            // This button closes the popup through the same onDismiss as a background tap. Whether
            // its label is described depends on config.isDescription.
            MainButton(
                R.drawable.vehicle_icon,
                iconSize = 154.77f.dp to 84f.dp,
                color = OliveGreen,
                modifier = Modifier.size(280.dp, 180.dp),
                isDescription = config.isDescription,
                label = stringResource(R.string.help_reel),
                onClick = onDismiss
            )
        }
    }
}

/**
 * Renders the content on a 1920x1440 canvas with a default AppConfig, clutch state 77 and no-op
 * callbacks, so no view model or Koin setup is needed.
 */
@Preview(widthDp = 1920, heightDp = 1440, showBackground = false)
@Composable
fun CableIntensitySetDisPlay() {
    PipeCrawlerTheme {
        CableIntensitySetContent(
            AppConfig(), 77,
            {}, {}, {}, {}, { t, r -> }, {}
        )
    }
}

/**
 * Draws a vertical dashed line down the full height of a 2 dp wide canvas at x = 0. The stroke is
 * 3 dp, and the dash pattern of 6 on, 6 off is in pixels rather than dp, so dashes look shorter on
 * denser screens.
 */
@Composable
fun DashedDivider(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.width(2.dp),
        onDraw = {
            drawLine(
                color = DarkOlive,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 3.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
            )
        }
    )
}
