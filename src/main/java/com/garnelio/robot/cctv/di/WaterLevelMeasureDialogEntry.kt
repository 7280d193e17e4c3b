package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteWaterLevelMeasureDialog
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Registers the water level measurement dialog entry ([RouteWaterLevelMeasureDialog]) in a navigation flow.
 *
 * It implements a function type for setting up the dialog entry.
 *
 * @param metadata A map containing additional metadata related to the dialog.
 * @param definition A composable function responsible for rendering the UI of the dialog.
 */
class WaterLevelMeasureDialogEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : (Scope, ParametersHolder) -> EntryProviderScope<Any>.() -> Unit {
    /**
     * The returned lambda must run on an EntryProviderScope for this entry to exist, so calling
     * invoke alone registers nothing. The route is matched by its class, so instances with any
     * values share this entry and the captured scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit =
        {
            addEntryProvider(
                RouteWaterLevelMeasureDialog::class,
                clazzContentKey = { it.toString() },
                metadata,
                { definition(scope, it) },
            )
        }
}
