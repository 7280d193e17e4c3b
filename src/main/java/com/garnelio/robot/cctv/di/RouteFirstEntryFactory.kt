/*
 * Adapts a composable definition into a navigation entry registration for RouteFirst: invoking it
 * with a Koin scope returns a builder that, run on an EntryProviderScope, registers a provider
 * with the given metadata.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteFirst
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RouteFirstEntryFactory(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit
) : (Scope, ParametersHolder) -> EntryProviderScope<Any>.() -> Unit {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit =
        {
            addEntryProvider(
                RouteFirst::class,
                clazzContentKey = { it.toString()},
                metadata
            ) {
                // Renders using the scope captured when invoke ran, together with the route
                // instance being displayed.
                definition(scope, it)
            }
        }

}
