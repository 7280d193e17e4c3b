/*
 * Turns a Koin scope into a registration for the position pop route: invoking it returns a lambda
 * that adds this route's entry to a navigation entry provider scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RoutePositionPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PositionPopEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {
    /**
     * The scope passed as p1 is captured at this call and handed to definition, together with the
     * route key, each time the entry's content is composed.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): (EntryProviderScope<Any>) -> Unit =
        { entryScope ->
            entryScope.addEntryProvider(
                RoutePositionPop::class,
                clazzContentKey = { key -> key.toString() },
                metadata,
            ) { key -> definition(p1, key) }
        }
}
