/*
 * Holds the chosen network device, whether the password is shown, and its wifi config, defaulting
 * to null and false.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.NetworkDevice

data class DevConnectState(
    val wifiDevice: NetworkDevice? = null,
    val showPassword:Boolean = false,
    val wificonfig: WifiEntity? = null
)
