/*
 * Adds the RouteSetSheet entry to a Navigation3 EntryProviderScope, using the route's string form
 * as content key and the definition run in the stored Koin scope.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteSetSheet
import org.koin.core.scope.Scope

class RouteSetSheetEntryProvider(
    private val metadata: Map<String, Any>,
    private val definition: @Composable Scope.(Any) -> Unit,
    private val scope: Scope,
) : (EntryProviderScope<Any>) -> Unit {
    override fun invoke(entryProviderScope: EntryProviderScope<Any>) {
        // Every invoke wraps the same definition and scope in a new content lambda.
        entryProviderScope.addEntryProvider(
            RouteSetSheet::class,
            clazzContentKey = RouteSetSheetContentKey,
            metadata = metadata,
            content = RouteSetSheetContent(definition, scope),
        )
    }
}
