/*
 * Runs the definition as composable content for a key, lets the composer skip the call when the
 * key is unchanged and the change bits allow it, and wraps the call in trace events while tracing
 * is active.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.koin.core.scope.Scope

// Compiled body of the composable entry content: forwards the key and composer to the definition.
@OptIn(InternalComposeApi::class)
class ConversationNavigation6Content(val definition: (Scope, Any, Composer, Int) -> Unit, val scope: Scope) : (Any, Composer, Int) -> Unit {
    override fun invoke(
        t: Any,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(t)64@2574L20:ModuleExt.kt#yfuegd")
        // When both key-state bits (mask 6) are zero, the state is unknown and is checked here:
        // the value 8 selects an identity check instead of an equality check, then 4 marks changed
        // and 2 unchanged.
        if ((dirty and 6) == 0) {
            val keyChanged = if ((dirty and 8) == 0) composer.changed(t) else composer.changedInstance(t)
            dirty = dirty or (if (keyChanged) 4 else 2)
        }
        // Mask 0x13 keeps the unchanged flag 2, bit 16 and force bit 1; only 18 allows skipping,
        // e.g. dirty 18 may skip while dirty 20 gives 16 and runs.
        if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-557655062, dirty, -1, "org.koin.dsl.navigation3.navigation.<anonymous>.<anonymous>.<anonymous> (ModuleExt.kt:64)")
            }
            // The scope comes first, so the key's state moves to the second slot: dirty 4 shifted
            // by 3 is 32, and 0x70 keeps 32.
            definition.invoke(scope, t, composer, (dirty shl 3) and 0x70)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
