/*
 * Semantics block that registers the given Measurer2 as the design info provider by casting it to
 * DesignInfoProvider; the cast throws ClassCastException if the measurer does not implement that
 * interface.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.DesignInfoProvider
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.setDesignInfoProvider

internal class DesignInfoProviderSetter(
    private val measurer: Measurer2
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.setDesignInfoProvider(
            measurer as DesignInfoProvider
        )
    }
}
