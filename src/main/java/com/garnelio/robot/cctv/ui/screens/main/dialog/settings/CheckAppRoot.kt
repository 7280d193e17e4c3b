/*
 * Reports whether the app has root access, delegating entirely to the utility library's root
 * check.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import com.blankj.utilcode.util.AppUtils

suspend fun checkAppRoot(): Boolean {
    return AppUtils.isAppRoot()
}
