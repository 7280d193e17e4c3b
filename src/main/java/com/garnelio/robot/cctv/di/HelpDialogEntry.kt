package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteHelpDialog
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Registers the help dialog entry ([RouteHelpDialog]) in a navigation flow.
 *
 * It implements a function type for setting up the dialog entry.
 *
 * @param metadata A map containing additional metadata related to the dialog.
 * @param definition A composable function responsible for rendering the UI of the dialog.
 */
class HelpDialogEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : (Scope, ParametersHolder) -> EntryProviderScope<Any>.() -> Unit {
    /**
     * This only builds the registration, which takes effect when the returned lambda runs inside
     * an EntryProviderScope. Every RouteHelpDialog instance is matched by class, keyed by
     * defaultContentKey, and passed to definition with this scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit =
        {
            addEntryProvider(
                RouteHelpDialog::class,
                clazzContentKey = { it.toString() },
                metadata,
                { definition(scope, it) },
            )
        }
}
