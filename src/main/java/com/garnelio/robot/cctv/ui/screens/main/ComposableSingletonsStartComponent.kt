/*
 * Holds a parameterless composable that draws StartComponentContent from fixed sample values and
 * empty callbacks.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.runtime.Composable

import com.garnelio.robot.cctv.data.model.AppConfig

/**
 * A new default AppConfig is built on each composition, and since every callback does nothing,
 * user input changes nothing shown.
 */
val startComponentLambda: @Composable () -> Unit = {
    val config = AppConfig()
    StartComponentContent(
        config = config,
        isStartingListening = false,
        isStartingLocalization = true,
        distancePerStep = 5f,
        rotationAngle = 10,
        speedLevel = 10,
        isRecording = false,
        isMappingEnabled = true,
        null,
        onToggle = {},
        onStartPressed = {},
        onEndPressed = {},
        onEvent = {}
    )
}
