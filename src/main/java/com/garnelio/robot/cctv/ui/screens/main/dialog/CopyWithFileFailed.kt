/*
 * Shows the no-writable-disk toast, then reports failure by calling onFinish with false.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R

internal fun copyWithFileFailed(onFinish: (Boolean) -> Unit) {
    R.string.export_no_writable_disk.toast()
    onFinish(false)
}
