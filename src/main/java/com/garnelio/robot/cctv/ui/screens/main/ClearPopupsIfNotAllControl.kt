/*
 * Clears the navigator's popups unless the CCTV view state reports all control; a null navigator
 * does nothing.
 */
package com.garnelio.robot.cctv.ui.screens.main

import com.garnelio.robot.cctv.navigation.Navigator

suspend fun clearPopupsIfNotAllControl(
    model: MainViewModel,
    navigator: Navigator?
) {
    if (!model.cctvViewState.allControl()) {
        navigator?.clearPopups()
    }
}
