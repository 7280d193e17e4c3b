/*
 * Ends a file copy by toasting only on success and passing ok's value to onFinish.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp

import kotlin.jvm.internal.Ref

internal fun copyWithFileFinished(ok: Ref.BooleanRef, sources: List<String>, onFinish: (Boolean) -> Unit) {
    // The toast message is formatted with sources.size, so three sources give a count of 3.
    if (ok.element)
        GarnelioApp.instance.getString(R.string.export_finish, sources.size).toast()
    onFinish(ok.element)
}
