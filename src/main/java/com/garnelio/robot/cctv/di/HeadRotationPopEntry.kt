/*
 * Turns a Koin scope into a block that, when run on an EntryProviderScope, registers a
 * RouteHeadRotationPop provider with the stored metadata; each route value shown is rendered by
 * the definition with that Koin scope as receiver.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteHeadRotationPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Entry that renders [RouteHeadRotationPop] using the provided [definition].
 */
internal class HeadRotationPopEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : Function2<Scope, ParametersHolder, EntryProviderScope<Any>.() -> Unit> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit {
        return {
            val content: @Composable (Any) -> Unit = { value ->
                scope.definition(value)
            }
            // Keys content by the route's toString, so routes with equal string forms share a key.
            addEntryProvider(
                RouteHeadRotationPop::class,
                clazzContentKey = { it.toString() },
                metadata,
                content,
            )
        }
    }
}
