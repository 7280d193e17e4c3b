package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import org.koin.core.scope.Scope

// Binds the entry content to the Koin scope it was created in.
fun RouteCrackMeasureDialogContent(
    definition: @Composable Scope.(Any) -> Unit,
    scope: Scope,
): @Composable (Any) -> Unit = { route ->
    definition.invoke(scope, route)
}
