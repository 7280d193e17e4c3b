/*
 * Turns a Koin scope into a registration for the project sheet route: invoking it returns a lambda
 * that adds this route's entry to a navigation entry provider scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ProjectSheetEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {
    /**
     * The registered entry carries the metadata map, uses key.toString() as its content key, and
     * renders definition with the captured p1 scope and the key.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): (EntryProviderScope<Any>) -> Unit =
        { entryScope ->
            entryScope.addEntryProvider(
                RouteProjectSheet::class,
                clazzContentKey = { key -> key.toString() },
                metadata,
            ) { key -> definition(p1, key) }
        }
}
