/*
 * Turns a Koin scope into a registration for the cable set pop route: invoking it returns a lambda
 * that adds this route's entry to a navigation entry provider scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteCableSetPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CableSetPopEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {
    /**
     * The entry's content key is key.toString(), and its content calls definition with the p1
     * scope captured here plus the route key.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): (EntryProviderScope<Any>) -> Unit =
        { entryScope ->
            entryScope.addEntryProvider(
                RouteCableSetPop::class,
                clazzContentKey = { key -> key.toString() },
                metadata,
            ) { key -> definition(p1, key) }
        }
}
