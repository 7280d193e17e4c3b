/*
 * Yields, for a given Koin scope, a block that registers a RouteLightEventPop provider with the
 * stored metadata once it is run on an EntryProviderScope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteLightEventPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Entry that renders [RouteLightEventPop] using the provided [definition].
 */
internal class LightEventPopEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : Function2<Scope, ParametersHolder, EntryProviderScope<Any>.() -> Unit> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit {
        return {
            // Binds the captured Koin scope as the definition's receiver, so the composable can
            // resolve dependencies from it for each route value.
            val content: @Composable (Any) -> Unit = { value ->
                scope.definition(value)
            }
            addEntryProvider(
                RouteLightEventPop::class,
                clazzContentKey = { it.toString() },
                metadata,
                content,
            )
        }
    }
}
