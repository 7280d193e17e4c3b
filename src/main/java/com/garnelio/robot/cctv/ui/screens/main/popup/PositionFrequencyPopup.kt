/*
 * Shows a popup card for choosing a frequency, plus a help button that closes it, over a
 * full-screen layer that dismisses on tap. The description flag comes from the view model's
 * collected configState. Each frequency button calls switchFrequency with its own code. A button
 * turns BrightLime when model.state.hzType equals its code, and OliveGreen otherwise.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.shapes.HandleCardShape
import com.garnelio.robot.cctv.ui.shapes.HandlePosition
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import org.koin.androidx.compose.koinViewModel

@Composable
fun PositionFrequencyPopup(
    model: PositionFrequencyViewModel = koinViewModel(),
    onDismiss: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED. Only isDescription is read from this
    // state; the frequency highlight comes from model.state instead.
    val state by model.configState.collectAsStateWithLifecycle()
    // This layer covers the whole screen. Taps that no button consumes reach this clickable and
    // call onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.TopStart
    ) {
        // The card is pinned top-end, 20dp from the right edge and 540dp from the top. Its fixed
        // 660x350dp size must match the HandleCardShape arguments, which put the handle on the
        // right.
        Box(modifier = Modifier
            .padding(end = 20.dp, top = 540.dp)
            .size(width = 660.dp, height = 350.dp)
            .background(
                brush = Brush.verticalGradient(listOf(OliveGreen, OliveGreen.copy(alpha = 0.5f))),
                shape = HandleCardShape(180.dp, 310.dp, 0f, 20.dp, 15.dp, HandlePosition.Right)
            )
            .align(Alignment.TopEnd), Alignment.TopStart) {
            // The help button sits in the card's top-end corner and only dismisses the popup.
            MainButton(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(width = 280.dp, height = 180.dp),
                iconId = R.drawable.loction_icon,
                iconSize = Pair(177.dp, 81.dp),
                color = OliveGreen,
                isDescription = state.isDescription,
                label = stringResource(R.string.help_sonde)
            ) {
                onDismiss()
            }
            // This square fills the card height: 350dp, minus 10dp padding on each side, leaves
            // 330dp. Four 160dp buttons in its corners therefore leave a 10dp gap between them in
            // each direction.
            Box(modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
                .padding(10.dp), contentAlignment = Alignment.TopStart){
                // Code 3 goes with the frequency_33khz icon. The highlight check and the
                // switchFrequency argument must use the same code, or the button never lights up.
                MainButton(
                    modifier = Modifier
                        .size(160.dp)
                        .align(Alignment.TopStart),
                    iconId = R.drawable.frequency_33khz,
                    iconSize = Pair(94.5.dp, 60.dp),
                    color = if (model.state.hzType == 3){ BrightLime}else{OliveGreen}
                ) {
                    model.switchFrequency(3)
                }
                // Code 2 goes with the frequency_640hz icon, in the top-end corner.
                MainButton(
                    modifier = Modifier
                        .size(160.dp)
                        .align(Alignment.TopEnd),
                    iconId = R.drawable.frequency_640hz,
                    iconSize = Pair(84.dp, 84.dp),
                    color = if (model.state.hzType == 2){ BrightLime}else{OliveGreen}
                ) {
                    model.switchFrequency(2)
                }
                // Code 1 goes with the frequency_512hz icon, in the bottom-start corner.
                MainButton(
                    modifier = Modifier
                        .size(160.dp)
                        .align(Alignment.BottomStart),
                    iconId = R.drawable.frequency_512hz,
                    iconSize = Pair(121.37.dp, 73.67.dp),
                    color = if (model.state.hzType == 1){ BrightLime}else{OliveGreen}
                ) {
                    model.switchFrequency(1)
                }
                // Code 0 goes with the frequency_colose icon, in the bottom-end corner.
                MainButton(
                    modifier = Modifier
                        .size(160.dp)
                        .align(Alignment.BottomEnd),
                    iconId = R.drawable.frequency_colose,
                    iconSize = Pair(104.dp, 84.dp),
                    color = if (model.state.hzType == 0){ BrightLime}else{OliveGreen}
                ) {
                    model.switchFrequency(0)
                }
            }
        }
    }
}
