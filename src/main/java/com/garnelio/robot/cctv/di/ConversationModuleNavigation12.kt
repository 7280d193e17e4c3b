/*
 * Turns a Koin scope into a navigation entry-provider builder by handing the stored metadata,
 * definition and that scope to RouteLossAreaMeasureDialogEntryProvider.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConversationModuleNavigation12(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : (Scope, ParametersHolder) -> (EntryProviderScope<Any>.() -> Unit) {
    /**
     * Each call builds a new provider, so the scope passed here is the one the definition later
     * runs in.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): (EntryProviderScope<Any>.() -> Unit) = RouteLossAreaMeasureDialogEntryProvider(
        metadata = metadata,
        definition = definition,
        scope = scope,
    )
}
