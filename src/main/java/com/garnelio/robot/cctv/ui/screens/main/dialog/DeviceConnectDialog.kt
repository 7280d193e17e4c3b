/*
 * Shows a fixed-size panel that lists the Wi-Fi entries held by DeviceConnectViewModel and lets
 * the user connect to one. Scanning starts once when the dialog is first composed, and the list
 * redraws as the model's wifiListState changes. Each row is a DeviceItem whose button calls the
 * model's connectWifi with that entry. A spinning overlay covers the panel while the model reports
 * isLoading, and a password prompt appears whenever the model's view state asks for one. The
 * onDismiss parameter is accepted but not called anywhere in this code.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.components.InputDialog
import com.garnelio.robot.cctv.ui.components.VerticalScrollbar
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.SlateGrey
import org.koin.androidx.compose.koinViewModel

@Composable
fun DeviceConnectDialog(
    model:DeviceConnectViewModel = koinViewModel(),
    onDismiss: () -> Unit
){
    // The list's scroll state is kept outside the LazyColumn so the same state can be passed to
    // VerticalScrollbar, which keeps the bar in step with the list.
    val state = rememberLazyListState()
    val context = LocalContext.current

    // With a Unit key, the effect runs once when the dialog enters composition and is not
    // restarted on recomposition. It runs again only if the dialog leaves composition and comes
    // back.
    LaunchedEffect(Unit) {
        model.startScanning(context)
    }

    // The Box lets the loading overlay stack on top of the list column rather than being laid out
    // after it.
    Box(
        modifier = Modifier.size(850.dp, 500.dp),
        contentAlignment = Alignment.TopStart
    ){
        // Empty click handler keeps taps from reaching what lies beneath the dialog
        Column(
            modifier = Modifier.fillMaxSize().clickable{},
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ){
            Text(
                text = stringResource(R.string.device_connection_status),
                modifier = Modifier.padding(bottom = 20.dp),
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.W400
            )

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ){
                // weight(1f) gives the list all the row width the scrollbar does not take, so the
                // list narrows only when the bar is present.
                LazyColumn (
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f),
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ){
                    // Rows are keyed by bssid so each row's state stays with the same network when
                    // the list reorders. Lazy lists reject duplicate keys, so two entries with the
                    // same bssid would fail here.
                    items(
                        items = model.wifiListState,
                        key = { it.bssid }
                    ){ device ->
                        DeviceItem(
                            name = device.name,
                            connected = device.isConnected,
                            onClick = { model.connectWifi(device) }
                        )
                    }
                }

                // The scrollbar appears only above five entries, so six entries show it and five
                // do not.
                if (model.wifiListState.size > 5) {
                    VerticalScrollbar(state, Modifier.width(15.dp))
                }
            }

        }

        // Declared after the column, the overlay draws above the list. The 240dp box minus 45dp of
        // padding on each side leaves a 150dp square for the spinner.
        if (model.isLoading){
            Box (
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(240.dp)
                    .background(
                        color = Color.Black.copy(0.6f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(45.dp),
                contentAlignment = Alignment.TopStart
            ){ val infiniteTransition = rememberInfiniteTransition (label = "loading")
                // The angle goes from 0 to 360 linearly over 1800 ms and then restarts. Because
                // 360 and 0 look the same, the spinner turns one full circle every 1.8 seconds
                // with no visible jump.
                val rotation by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = 1800, easing = LinearEasing)
                    ),
                    label = "rotation"
                )
                Image(
                    painter = painterResource(R.drawable.smart_show_loading_img),
                    contentDescription = "loading",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxSize()
                        .rotate(rotation)
                )
            }
        }
    }

    // The prompt sits outside the Box, so it is not clipped to the 850x500dp panel. Confirming
    // calls connectWifi without an argument, unlike the list rows, which pass their own entry.
    if (model.getViewState().showPassword) {
        InputDialog(
            dialogTitle = stringResource(R.string.enter_wifi_password),
            onValueChange = { model.updateWifiPassword(it) },
            onDismissRequest = { model.closeInputDialog() },
            onConfirmation = { model.connectWifi() }
        )
    }
}

/**
 * Draws one 70dp-tall row with a status icon, the name cut to a single line, and a Connect button.
 * The connected flag alone decides the icon, the text colours, the button label and whether the
 * button responds to taps.
 */
@Composable
fun DeviceItem(
    name: String,
    connected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(
                color = BlueGrey,
                shape = RoundedCornerShape(15.dp)
            )
            .padding(start = 40.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon changes between the connect and disconnect drawables based only on the
            // connected flag.
            Image(
                painter = painterResource(
                    if (connected) R.drawable.connect_icon else R.drawable.icon_disconnect
                ),
                contentDescription = "connect"
            )
            Text(
                text = name,
                color = if (connected) Color.LightGray else Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.W600,
                maxLines = 1
            )
        }

        // Once an entry is connected, its button is disabled and shown at half alpha, so tapping
        // it cannot start a second connection. The click area covers the whole 180x45dp button.
        Surface(
            modifier = Modifier
                .clickable(enabled = !connected, onClick = onClick)
                .size(180.dp, 45.dp),
            shape = RoundedCornerShape(8.dp),
            color = if (connected) DarkBlueGrey.copy(alpha = 0.5f) else DarkBlueGrey,
            border = BorderStroke(1.dp, SlateGrey)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = stringResource(if (connected) R.string.connected else R.string.connect),
                    color = if (connected) Color.White.copy(alpha = 0.5f) else Color.White,
                    fontSize = 24.sp
                )
            }
        }
    }
}
