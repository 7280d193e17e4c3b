/*
 * Adapts a composable definition into a Koin-style factory that, given a scope and parameters,
 * yields a builder to run on an EntryProviderScope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConversationNavigation22(
    val metadata: Map<String,Any>,
    val definition: @Composable  (Scope.(key: Any) -> Unit)
) : Function2<Scope, ParametersHolder, (EntryProviderScope<Any>) -> Unit> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): (EntryProviderScope<Any>.() -> Unit) {
        // The parameters holder is ignored; metadata, definition and the Koin scope are handed to
        // ConversationNavigation22Provider, and its result is returned.
        return ConversationNavigation22Provider(metadata, definition, scope)
    }

}
