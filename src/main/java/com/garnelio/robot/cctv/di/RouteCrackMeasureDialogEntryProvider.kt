/*
 * Adds the RouteCrackMeasureDialog entry to a Navigation3 EntryProviderScope, keyed by the route's
 * string form and drawn by the definition run in the captured Koin scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteCrackMeasureDialog
import org.koin.core.scope.Scope

class RouteCrackMeasureDialogEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : (EntryProviderScope<Any>) -> Unit {
    override fun invoke(entryProviderScope: EntryProviderScope<Any>) {
        // Each invoke builds a new content lambda, but all of them share this provider's one
        // definition and scope.
        entryProviderScope.addEntryProvider(
            RouteCrackMeasureDialog::class,
            clazzContentKey = RouteCrackMeasureDialogContentKey,
            metadata = metadata,
            content = RouteCrackMeasureDialogContent(definition, scope),
        )
    }
}
