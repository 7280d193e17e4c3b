/*
 * When invoked, registers an entry provider for RouteDistancePopup keys in a Navigation 3 entry
 * scope. Each key's content key is its toString(). Its content runs the stored composable
 * definition with the captured Koin scope and the key.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteDistancePopup
import org.koin.core.scope.Scope

// Registers RouteDistancePopup content, rendered by definition in the captured scope.
class ConversationNavigation22Provider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : (EntryProviderScope<Any>) -> Unit {
    override fun invoke(entryProviderScope: EntryProviderScope<Any>) {
        entryProviderScope.addEntryProvider(RouteDistancePopup::class, clazzContentKey = { it.toString() }, metadata = metadata) { definition(scope, it) }
    }
}
