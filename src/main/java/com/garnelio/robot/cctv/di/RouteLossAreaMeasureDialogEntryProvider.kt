/*
 * Adds the RouteLossAreaMeasureDialog entry to a Navigation3 EntryProviderScope, keyed by the
 * route's toString and drawn by the definition run in the stored Koin scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteLossAreaMeasureDialog
import org.koin.core.scope.Scope

class RouteLossAreaMeasureDialogEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : (EntryProviderScope<Any>) -> Unit {
    override fun invoke(entryProviderScope: EntryProviderScope<Any>) {
        // A content lambda is rebuilt on every invoke, yet each one runs this provider's single
        // definition in its single scope.
        entryProviderScope.addEntryProvider(
            RouteLossAreaMeasureDialog::class,
            clazzContentKey = RouteLossAreaMeasureDialogContentKey,
            metadata = metadata,
            content = RouteLossAreaMeasureDialogContent(definition, scope),
        )
    }
}
