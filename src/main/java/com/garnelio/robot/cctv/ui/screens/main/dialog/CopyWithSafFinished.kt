/*
 * Ends a SAF copy: on success it toasts the finish message with sources.size, then passes ok's
 * value to onFinish either way.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp

import kotlin.jvm.internal.Ref

internal fun copyWithSafFinished(ok: Ref.BooleanRef, sources: List<String>, onFinish: (Boolean) -> Unit) {
    if (ok.element) {
        GarnelioApp.instance.getString(R.string.export_finish, sources.size).toast()
    }
    onFinish(ok.element)
}
