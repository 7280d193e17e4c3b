/*
 * Zero-argument action that, each time it runs, passes the stored date pair to onSelectDir.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import com.garnelio.robot.cctv.data.model.MediaData

private class SelectDirAction(
    private val onSelectDir: (Pair<String, List<MediaData>>) -> Unit,
    private val date: Pair<String, List<MediaData>>
) :
    () -> Unit {
    override fun invoke() {
        onSelectDir(date)
    }
}
