/*
 * Lays out a full-screen centered Box holding a clickable title, a card whose handle offset
 * follows a horizontal slider, and a vertical seek bar, each control backed by its own remembered
 * float state that starts at 0.5. Moving a control writes its state, which triggers recomposition
 * and passes the new value back into the control. Box stacks its children, so they overlap at the
 * center unless padding moves them.
 */
package com.garnelio.robot.cctv.ui.screens.frist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.dropUnlessResumed

import com.garnelio.robot.cctv.ui.components.VerticalSeekBar
import com.garnelio.robot.cctv.ui.shapes.CustomHandleCard
import com.garnelio.robot.cctv.ui.shapes.HandlePosition

@Composable
fun FirstScreen(onClick: (() -> Unit)? = null) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // dropUnlessResumed ignores taps unless the lifecycle is RESUMED, so clicks during a
        // transition never reach onClick; a null onClick makes the tap do nothing.
        Text(text = "这是欢迎页--->", color = Color.Green, fontSize = 60.sp, modifier = Modifier.clickable(onClick = dropUnlessResumed {
            onClick?.invoke()
        }))
        // remember keeps the state across recompositions; without it every recomposition would
        // reset the offset to 0.5.
        val value = remember {
            mutableFloatStateOf(0.5f)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CustomHandleCard(
                modifier = Modifier
                    .size(width = 500.dp, height = 300.dp)
                    .padding(20.dp),
                handleOffset = value.floatValue,
                position = HandlePosition.Left,
                content = contentLambda,
            )
            // Slider's default range is 0f to 1f, so handleOffset stays within it; a drag to the
            // midpoint stores 0.5.
            Slider(
                value = value.floatValue,
                onValueChange = {
                    value.floatValue = it
                },
                modifier = Modifier.padding(20.dp),
            )
        }

        val seekBarValue = remember {
            mutableFloatStateOf(0.5f)
        }
        // The callback's second argument is ignored; only the new value is stored and fed back as
        // value.
        VerticalSeekBar(
            value = seekBarValue.floatValue,
            modifier = Modifier
                .padding(start = 100.dp, bottom = 100.dp)
                .size(width = 40.dp, height = 300.dp),
            onValueChange = { value, _ ->
                seekBarValue.floatValue = value
            },
        )

    }
}
