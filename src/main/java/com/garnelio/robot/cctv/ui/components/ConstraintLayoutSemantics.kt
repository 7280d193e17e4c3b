/*
 * Semantics block that registers the measurer as the node's design info provider through the
 * constraintlayout-compose setDesignInfoProvider extension.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.setDesignInfoProvider

internal class ConstraintLayoutSemantics(
    private val measurer: Measurer2
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.setDesignInfoProvider(this@ConstraintLayoutSemantics.measurer)
    }
}
