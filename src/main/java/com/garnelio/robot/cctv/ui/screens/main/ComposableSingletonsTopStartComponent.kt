/*
 * Holds a parameterless composable that renders TopStartComponentContent in a top-start Box, using
 * a sample config, a default MainState, a fixed CctvViewState and empty callbacks.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.data.model.CctvViewState

/**
 * A bare Modifier lets the Box wrap its content, so the alignment only takes effect when the
 * caller gives it larger constraints.
 */
val topStartComponentLambda: @Composable () -> Unit = {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The robot list is empty and the adapter is null, and clicks change nothing.
        TopStartComponentContent(
            config = AppConfig(robotId = "Demo-Crawler-001"),
            mainState = MainState(),
            viewState = CctvViewState(
                pitchAngle = -3f,
                rollAngle = 5f,
                cameraTiltAngle = 120,
                batteryLevel = 95,
                cableTension = 0.8f,
                cableLength = 1234.5f,
                frontLightLevel = 10,
                rearLightLevel = 10,
                ipAddress = "203.0.113.10"
            ),
            isWifiScared = false,
            discoveredRobots = emptyList(),
            selectedAdapter = null,
            onAdapterSelected = {},
            onConnectRobotClicked = {}
        )
    }
}
