/*
 * Two Compose popups draw a full-screen tappable layer with a 490 by 520 dp panel stretched over a
 * background image, and a big left button that only dismisses. Each popup gets GamepadManager and
 * ConfigManager from Koin and reads config state, which feeds the left button's isDescription flag
 * and help label. Buttons in the right column turn presses into gamepad key events: the head popup
 * sends F1, F2 and F3 on click. The focus popup passes each touch callback value with code 140 or
 * 142, and sends F11 from a button colored by the current isFocusAuto value.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import android.view.KeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.MainIconButton
import com.garnelio.robot.cctv.ui.components.MainTouchButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import org.koin.compose.koinInject

/**
 * Head-rotation popup; onDismiss defaults to a no-op, so without a caller's lambda neither the
 * outer layer nor the left button closes anything.
 */
@Composable
fun HeadRotationPopup(
    onDismiss: () -> Unit = {}
) {
    val manager: GamepadManager = koinInject()
    val configManager: ConfigManager = koinInject()
    // Collecting with the lifecycle recomposes on each configState emission and pauses collection
    // while the lifecycle is below STARTED.
    val state by configManager.configState.collectAsStateWithLifecycle()
    // The outer Box is clickable and the panel Box is not, so a tap not consumed by a button,
    // including one on the panel background, reaches this handler and dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onDismiss() }) {
        // Offset 20 dp from start and 180 dp from top; FocusEventPopup uses the same size at 370
        // dp, so its panel sits 190 dp lower.
        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 180.dp)
                .size(490.dp, 520.dp)
                .paint(
                    painterResource(R.drawable.head_ctrl_bg),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.CenterStart
        ) {

            // Placed by contentAlignment at CenterStart; its 280 dp width plus the 180 dp column
            // leaves a 30 dp gap inside the 490 dp panel.
            MainButton(
                R.drawable.head_xz_icon,
                iconSize = 111.dp to 101.dp,
                preColor = BrightTeal,
                modifier = Modifier.size(280.dp, 180.dp),
                isDescription = state.isDescription,
                label = stringResource(R.string.help_macros),
                onClick = onDismiss
            )
            // Height fills the 520 dp panel, and padding leaves 500 dp; three 160 dp buttons take
            // 480 dp, so SpaceBetween puts 10 dp between each pair.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(180.dp)
                    .padding(10.dp)
                    .align(Alignment.CenterEnd),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                MainButton(
                    R.drawable.head_90_icon,
                    iconSize = 121.dp to 86.dp,
                    color = MutedTeal,
                    modifier = Modifier.size(160.dp),
                    onClick = {
                        manager.sendKeyEvents(KeyEvent.KEYCODE_F1)
                    },
                )
                // Reuses the left button's icon and size; only its F2 key event differs.
                MainButton(
                    R.drawable.head_xz_icon,
                    iconSize = 111.dp to 101.dp,
                    color = MutedTeal,
                    modifier = Modifier.size(160.dp),
                    onClick = {
                        manager.sendKeyEvents(KeyEvent.KEYCODE_F2)
                    },
                )
                MainButton(
                    R.drawable.head_270_icon,
                    iconSize = 111.dp to 101.dp,
                    color = MutedTeal,
                    modifier = Modifier.size(160.dp),
                    onClick = {
                        manager.sendKeyEvents(KeyEvent.KEYCODE_F3)
                    },

                    )
            }
        }
    }

}

/**
 * Focus popup with the same layout as the head popup, but its right column mixes touch buttons
 * with one click button.
 */
@Composable
fun FocusEventPopup(
    onDismiss: () -> Unit = {}
) {
    val manager: GamepadManager = koinInject()
    val configManager: ConfigManager = koinInject()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onDismiss() }) {
        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 370.dp)
                .size(490.dp, 520.dp)
                .paint(
                    painterResource(R.drawable.head_ctrl_bg),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // Collected inside the panel's content, so both the left button and the auto-focus
            // button read this one state.
            val state by configManager.configState.collectAsStateWithLifecycle()
            MainButton(
                R.drawable.foucs_icon,
                iconSize = 104.dp to 104.dp,
                preColor = BrightTeal,
                modifier = Modifier.size(280.dp, 180.dp),
                isDescription = state.isDescription,
                label = stringResource(R.string.help_focus),
                onClick = onDismiss
            )
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(180.dp)
                    .padding(10.dp)
                    .align(Alignment.CenterEnd),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Unlike the click buttons, this forwards each touch callback value with code 140
                // through sendKeyEvent rather than sending a single sendKeyEvents call.
                MainTouchButton(
                    modifier = Modifier.size(160.dp),
                    R.drawable.focus_far_icon,
                    Pair(121.dp, 86.dp),
                    MutedTeal,
                    BrightTeal,
                    onTouchCallback = {
                        manager.sendKeyEvent(140, it)
                    },

                    )
                // With isFocusAuto true the icon is white on the BrightTeal/MutedTeal pair; with
                // it false, black on the swapped pair. Clicking only sends F11, and the look
                // changes once configState emits a new isFocusAuto.
                MainIconButton(
                    modifier = Modifier.size(160.dp),
                    R.drawable.focus_af_icon,
                    if (state.isFocusAuto)Color.White else Color.Black,
                    Pair(90.dp, 55.dp),
                    if (state.isFocusAuto) BrightTeal to MutedTeal else MutedTeal to BrightTeal,
                    onClick = {
                        manager.sendKeyEvents(KeyEvent.KEYCODE_F11)
                    },

                    )
                // Same as the far button but with code 142 and a square 104 dp icon.
                MainTouchButton(
                    modifier = Modifier.size(160.dp),
                    R.drawable.focus_near_icon,
                    Pair(104.dp, 104.dp),
                    MutedTeal,
                    BrightTeal,
                    onTouchCallback = {
                        manager.sendKeyEvent(142, it)
                    })
            }
        }
    }

}
