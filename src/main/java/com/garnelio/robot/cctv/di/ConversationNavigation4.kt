/*
 * Invoking this factory with a Koin scope returns a builder that, when run on an
 * EntryProviderScope, registers RouteMediaFormatSheet with the supplied metadata and shows it by
 * passing the key to the definition.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteMediaFormatSheet
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConversationNavigation4 (
    val metadata: Map<String,Any>,
    val definition: @Composable  (Scope.(key: Any) -> Unit)
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {

    override fun invoke(
        koinScope: Scope,
        parameters: ParametersHolder
    ): (EntryProviderScope<Any>.() -> Unit) {
        return {
            entry<RouteMediaFormatSheet> (
                Any::toString,
                metadata = metadata,
                content = { key ->
                    definition.invoke(koinScope, key)
                }
            )
        }
    }
}
