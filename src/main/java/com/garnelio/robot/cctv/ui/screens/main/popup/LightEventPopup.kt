package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.VerticalSeekBar
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Light panel, opened over the full screen like the head rotation panel: forward and rear
 * illumination, levels 0..10. The forward level goes to the PTZ head with its move command.
 */
@Composable
fun LightEventPopup(
    onBack: () -> Unit = {}
) {
    val configManager: ConfigManager = koinInject()
    val cctvManager: CctvEventManager = koinInject()
    val state by configManager.configState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onBack() }) {
        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 560.dp)
                .size(490.dp, 520.dp)
                .paint(
                    painterResource(R.drawable.light_event_bg),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            MainButton(
                R.drawable.light_icon,
                iconSize = 94.dp to 94.dp,
                preColor = BrightTeal,
                modifier = Modifier.size(280.dp, 180.dp),
                isDescription = state.isDescription,
                label = stringResource(R.string.help_illumination),
                onClick = onBack
            )
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(180.dp)
                    .padding(10.dp)
                    .align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                LightLevel(stringResource(R.string.forward_illumination), state.frontLight) { level ->
                    scope.launch {
                        configManager.updateConfig { copy(frontLight = level) }
                        CctvUtil.getInstance().setPtzMove(0, state.speed, level, false, cctvManager.viewState.laserState == 1)
                    }
                }
                LightLevel(stringResource(R.string.rear_illumination), state.backLight) { level ->
                    scope.launch { configManager.updateConfig { copy(backLight = level) } }
                }
            }
        }
    }
}

@Composable
private fun LightLevel(label: String, level: Int, onLevel: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxHeight().width(75.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = "$label\n$level", color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
        VerticalSeekBar(
            value = level / 10f,
            modifier = Modifier.size(40.dp, 360.dp),
            onValueChangeFinished = { onLevel((it * 10).roundToInt()) }
        ) { _, _ -> }
    }
}
