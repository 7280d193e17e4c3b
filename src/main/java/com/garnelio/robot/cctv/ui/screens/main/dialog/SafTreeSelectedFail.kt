/*
 * Shows a wrong-folder toast for the authorization, then finishes with false.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

fun safTreeSelectedFail(onFinish: (Boolean) -> Unit) {
    R.string.export_authorize_wrong_folder.toast()
    onFinish(false)
}
