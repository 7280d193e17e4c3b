/*
 * Adds the RouteDeformationMeasureDialog entry to a Navigation3 EntryProviderScope; routes are
 * keyed by their string form and drawn by the definition run in the captured Koin scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteDeformationMeasureDialog
import org.koin.core.scope.Scope

class RouteDeformationMeasureDialogEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : (EntryProviderScope<Any>) -> Unit {
    override fun invoke(entryProviderScope: EntryProviderScope<Any>) {
        // Each call makes a new content lambda around the same definition and scope, so repeated
        // invokes keep drawing the same content.
        entryProviderScope.addEntryProvider(
            RouteDeformationMeasureDialog::class,
            clazzContentKey = RouteDeformationMeasureDialogContentKey,
            metadata = metadata,
            content = RouteDeformationMeasureDialogContent(definition, scope),
        )
    }
}
