package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteFocusEventPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

        /**
         * Entry that renders [RouteFocusEventPop] using the provided [definition].
         *
         * @param metadata Metadata attached to the emitted entry.
         * @param definition Content definition used for the route.
         */
        internal class FocusEventPopEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : Function2<Scope, ParametersHolder, EntryProviderScope<Any>.() -> Unit> {

    /**
     * Registration is deferred: the block returned here adds the entry only when applied to an
     * EntryProviderScope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit {
        return {
            // Binds the definition to the scope captured at invoke, so every rendered entry uses
            // that same Koin scope.
            val content: @Composable (Any) -> Unit = { value ->
                scope.definition(value)
            }
            // Matched by route class, keyed per route instance; the same metadata goes on every
            // entry.
            addEntryProvider(
                RouteFocusEventPop::class,
                clazzContentKey = { it.toString() },
                metadata,
                content,
            )
        }
    }
}
