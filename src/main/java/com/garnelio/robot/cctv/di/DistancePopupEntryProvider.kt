/*
 * Turns a Koin scope into a registration for the distance popup route: invoking it returns a
 * lambda that adds this route's entry to a navigation entry provider scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteDistancePopup
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DistancePopupEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {
    /**
     * Route keys with equal toString() output get the same content key, and the content renders
     * definition with the scope p1 captured by this call.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): (EntryProviderScope<Any>) -> Unit =
        { entryScope ->
            entryScope.addEntryProvider(
                RouteDistancePopup::class,
                clazzContentKey = { key -> key.toString() },
                metadata,
            ) { key -> definition(p1, key) }
        }
}
