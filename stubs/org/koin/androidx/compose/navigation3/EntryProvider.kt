// Stand-in for koin-compose-navigation3's Android entry point (no Android artifact is served): hands on to koinEntryProvider of the served -jvm artifact over the component's scope.
package org.koin.androidx.compose.navigation3

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavEntry
import org.koin.android.scope.AndroidScopeComponent
import org.koin.compose.navigation3.koinEntryProvider

@Composable
fun <T : Any> AndroidScopeComponent.getEntryProvider(): (T) -> NavEntry<T> = koinEntryProvider(scope)
