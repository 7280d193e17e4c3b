/*
 * Shows a toast asking the user to select an export target.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

internal fun createFolderSelectTarget() {
    R.string.export_select_target.toast()
}
