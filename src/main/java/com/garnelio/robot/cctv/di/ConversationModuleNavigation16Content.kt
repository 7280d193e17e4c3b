/*
 * Binds a Koin scope to a scope-receiver composable definition, exposing it as a plain composable
 * of the navigation key.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import org.koin.core.scope.Scope

class ConversationModuleNavigation16Content(
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : @Composable (Any) -> Unit {
    @Composable
    override fun invoke(key: Any) {
        definition(scope, key)
    }
}
