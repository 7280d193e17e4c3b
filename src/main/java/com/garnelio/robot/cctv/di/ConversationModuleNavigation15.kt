/*
 * Given a Koin scope, returns a builder lambda that registers RouteCameraConfigPop with the stored
 * metadata. Its content runs the definition with the captured scope as receiver and the route as
 * argument.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteCameraConfigPop
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConversationModuleNavigation15(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
) : (Scope, ParametersHolder) -> (EntryProviderScope<Any>.() -> Unit) {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): (EntryProviderScope<Any>.() -> Unit) = {
        addEntryProvider(
            clazz = RouteCameraConfigPop::class,
            clazzContentKey = { it.toString() },
            metadata = metadata,
            content = { definition(scope, it) }
        )
    }
}
