package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteDiameterMeasureDialog
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Registers the diameter measurement dialog entry ([RouteDiameterMeasureDialog]) in a navigation flow.
 *
 * It implements a function type for setting up the dialog entry.
 *
 * @param metadata A map containing additional metadata related to the dialog.
 * @param definition A composable function responsible for rendering the UI of the dialog.
 */
class DiameterMeasureDialogEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : (Scope, ParametersHolder) -> EntryProviderScope<Any>.() -> Unit {
    /**
     * Invoking only produces the registration block, and the entry is added when that block runs
     * against an EntryProviderScope. Each RouteDiameterMeasureDialog instance gets its content key
     * from defaultContentKey and is rendered by definition with the captured scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit =
        {
            addEntryProvider(
                RouteDiameterMeasureDialog::class,
                clazzContentKey = { it.toString() },
                metadata,
                { definition(scope, it) },
            )
        }
}
