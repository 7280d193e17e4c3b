package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import com.garnelio.robot.cctv.navigation.RouteDeviceConnectDialog
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Registers the device connection dialog entry ([RouteDeviceConnectDialog]) in a navigation flow.
 *
 * @param metadata A map containing metadata associated with the dialog.
 * @param definition A composable function defining the UI of the dialog.
 */
class DeviceConnectDialogEntry(
    private val metadata: Map<String, Any>,
    private val definition: @Composable (Scope, Any) -> Unit,
) : (Scope, ParametersHolder) -> EntryProviderScope<Any>.() -> Unit {
    /**
     * Registration is deferred: nothing is added until the returned lambda runs on an
     * EntryProviderScope. The scope captured here is handed to definition, together with the
     * matching route instance, each time the dialog renders.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntryProviderScope<Any>.() -> Unit =
        {
            addEntryProvider(
                RouteDeviceConnectDialog::class,
                clazzContentKey = { it.toString() },
                metadata,
                { definition(scope, it) },
            )
        }
}
