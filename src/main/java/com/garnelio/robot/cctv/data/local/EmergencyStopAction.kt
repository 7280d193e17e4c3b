/*
 * Runs one power cut or restore request: it checks a gate, calls the hardware, updates the main
 * state on success, and runs extra cable and crawler IP steps when cutting power, then reports the
 * outcome through onResult.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.ui.screens.main.MainState
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.flow.first

internal class EmergencyStopAction(
    private val shouldExecute: () -> Boolean,
    private val onResult: (Boolean) -> Unit,
    private val manager: GamepadManager,
    private val isClose: Boolean,
) {
    suspend operator fun invoke() {
        if (!shouldExecute()) {
            onResult(false)
            return
        }

        // An exception from the power call reports false, which skips both the state update and
        // the close-only steps.
        val result = try {
            manager.cctvUtil.closeSystemPower(isClose)
        } catch (e: Exception) {
            e.printStackTrace()
            onResult(false)
            return
        }
        LogPlus.w("我来急停===>$isClose===>$result")

        val success = result == 0
        val currentState: MainState? = manager.stateProvider?.invoke()
        if (success && currentState != null) {
            manager.stateUpdater?.invoke(
                currentState.copy(
                    isClosePower = isClose
                )
            )
        }
        // These close-only steps run whether or not the power call returned 0.
        if (isClose) {
            val currConfig = manager.configManager.configState.first()
            manager.cctvUtil.setCableWire(0, currConfig.cableSpeed)
            manager.cctvManager.updateCrawlerIp()
        }
        onResult(success)
    }
}
