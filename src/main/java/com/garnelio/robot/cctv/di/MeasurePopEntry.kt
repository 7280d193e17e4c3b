package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteMeasurePop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

        /**
         * Entry that renders [RouteMeasurePop] using the provided [definition].
         *
         * @param metadata Metadata attached to the emitted entry.
         * @param definition Content definition used for the route.
         */
        internal class MeasurePopEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : Function2<Scope, ParametersHolder, EntryProviderScope<Any>.() -> Unit> {

    /**
     * The returned block, not this call, registers the entry once it is applied to an
     * EntryProviderScope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit {
        return {
            // Wraps the definition so it always runs with the Koin scope captured at invoke.
            val content: @Composable (Any) -> Unit = { value ->
                scope.definition(value)
            }
            // Route class selects this provider; each route instance yields its own content key,
            // and the metadata is shared by all entries.
            addEntryProvider(
                RouteMeasurePop::class,
                clazzContentKey = { it.toString() },
                metadata,
                content,
            )
        }
    }
}
