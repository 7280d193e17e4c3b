/*
 * Builds a new entry provider each time invoke is called; every provider gets this factory's
 * metadata and composable definition, plus the Koin scope passed to that call.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RouteCrackMeasureDialogEntryFactory(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : (Scope, ParametersHolder) -> (EntryProviderScope<Any>) -> Unit {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = RouteCrackMeasureDialogEntryProvider(
        metadata = metadata,
        definition = definition,
        scope = scope,
    )
}
