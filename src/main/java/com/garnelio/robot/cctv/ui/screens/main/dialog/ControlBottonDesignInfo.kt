/*
 * Semantics callback that sets the given measurer as the design info provider on every receiver it
 * is applied to.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

/**
 * 디자인 정보 제공용 콜백
 */
class ControlBottonDesignInfo(
    private val measurer: Measurer2
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
