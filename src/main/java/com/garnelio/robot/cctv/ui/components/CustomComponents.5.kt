/*
 * Draws the inside of a record button within a row. A centered column shows either a help text or
 * a record icon, and adds a red label while recording. A small red dot sits in the top-end corner
 * and fades with the pulse animation. The caller owns the pulse Animatable and drives its value,
 * while this composable only reads pulse.value, so the dot stays still unless the caller animates
 * it.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.R

// Content of the record button: a help text or record icon, a red label while recording,
// and a dot whose alpha follows the pulse animation.
@Composable
fun RowScope.RecordButtonContent(
    isRecording: Boolean,
    pulse: Animatable<Float, AnimationVector1D>,
    showHelp: Boolean,
    recordLabel: String
) {

    // The Box fills the row slot so the column can be centered while the dot is aligned to the
    // top-end corner on its own.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {

        /* ------- Main Texts Column ------- */
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // When showHelp is true the icon is not drawn at all, even while recording, so the
            // label below is then the only recording cue in the column.
            if (showHelp) {
                Text(
                    text = stringResource(id = R.string.help_record),
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 34.sp,
                )
            } else {
                // The tint switches between red and black on isRecording, which gives the icon a
                // recording state from a single drawable.
                Icon(
                    painter = painterResource(id = R.drawable.record_icon),
                    contentDescription = "mainBtn_$",
                    modifier = Modifier.size(width = 111.dp, height = 85.dp),
                    tint = if (isRecording) Color.Red else Color.Black
                )
            }

            if (isRecording){
                Text(
                    text = recordLabel,
                    modifier = Modifier.padding(top = 10.dp),
                    color = Color.Red,
                    fontSize = 28.sp
                )
            }

        }

        /* ------- Pulsing Rec Dot ------- */
        if (isRecording) {
            // graphicsLayer applies the alpha to everything drawn after it, so a pulse value of 0f
            // hides the dot and 1f shows it fully red. RoundedCornerShape(50) means 50 percent
            // corners, which turns the 12 dp square into a circle.
            Spacer(modifier = Modifier
                .padding(top = 10.dp)
                .size(12.dp)
                .graphicsLayer(alpha = pulse.value)
                .background(Color.Red, RoundedCornerShape(50))
                .align(Alignment.TopEnd)
            )
        }

    }

}
