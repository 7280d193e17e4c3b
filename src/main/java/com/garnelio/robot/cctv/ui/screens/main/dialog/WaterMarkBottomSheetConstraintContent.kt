/*
 * Builds the watermark editing sheet inside a ConstraintLayout scope. When composed, it resets the
 * scope and sizes the workspace to the front image's aspect ratio, measured against the surface's.
 * It then places Save, cancel and rest buttons in a row below the workspace. Edits and button
 * actions go to the WaterMarkViewModel, while the config state supplies the sizes. After
 * composition it signals the channel whenever the start and end coordinates differ.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.garnelio.robot.cctv.ui.components.WaterMarkWorkspace
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R

import kotlinx.coroutines.channels.Channel

private class WaterMarkBottomSheetConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<LayoutCoordinates?>,
    private val end: MutableState<LayoutCoordinates?>,
    private val model: WaterMarkViewModel,
    private val configDelegate: State<WaterMarkConfig>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Writing the tracker on every run lets whatever reads that state react to this
        // recomposition.
        contentTracker.value = Unit
        // Only the first run moves the source from Unknown to Content; later runs leave the
        // existing value alone.
        if (compositionSource.value == CompositionSource.Unknown) compositionSource.value =
            CompositionSource.Content
        // Clears refs and constraints left from the previous pass, so createRefs below starts
        // fresh on each recomposition.
        scope.reset()

        with(scope) {
            val (workspace, save, cancel, rest) = createRefs()

            val pair = configDelegate.value.frontSize

            // Falls back to 16:9 when the front size is unset or yields an invalid ratio
            val ratio = if (pair.second > 0 && pair.first > 0)
                (pair.first / pair.second.toFloat()).run {
                    (takeUnless { isNaN() || isInfinite() } ?: (16f / 9f))
                }
            else
                16f / 9f
            // Example: a 1920x1080 front gives a ratio of about 1.78, and a 1280x800 surface gives
            // a maxRatio of 1.6, so ratioColumn is true and the workspace takes 75% of the width;
            // a 4:3 front would instead take 67.5% of the height.
            val maxRatio = configDelegate.value.surfaceSize.first / configDelegate.value
                .surfaceSize.second.toFloat()

            val ratioColumn = ratio > maxRatio

            WaterMarkWorkspace(
                modifier = (if (ratioColumn)
                    Modifier
                        .fillMaxWidth(0.75f)
                        .aspectRatio(ratio)
                else
                    Modifier
                        .fillMaxHeight(0.675f)
                        .aspectRatio(ratio))
                    .constrainAs(workspace) {
                        centerHorizontallyTo(parent)
                        top.linkTo(parent.top)
                    },
                marks = model.waterEditMarks,
                width = configDelegate.value.frontSize.first,
                height = configDelegate.value.frontSize.second,
                callbacks = { model.updateWaterEditMark(it) }
            )

            // The three buttons form a row under the workspace, each starting where the previous
            // one ends, with Save aligned to the workspace's start edge.
            ActionButton(
                modifier = Modifier
                    .size(width = 194.dp, height = 54.dp)
                    .constrainAs(save) {
                        top.linkTo(workspace.bottom)
                        start.linkTo(workspace.start)
                    },
                stringResource(R.string.Save),
                action = { model.saveWaterMarks() },
            )
            ActionButton(
                modifier = Modifier
                    .size(width = 194.dp, height = 54.dp)
                    .constrainAs(cancel) {
                        top.linkTo(save.top)
                        start.linkTo(save.end)
                    },
                stringResource(R.string.cancel),
                action = { model.cancelEdit() },
            )
            ActionButton(
                modifier = Modifier
                    .size(width = 194.dp, height = 54.dp)
                    .constrainAs(rest) {
                        top.linkTo(cancel.top)
                        start.linkTo(cancel.end)
                    },
                stringResource(R.string.rest),
                action = { model.resetWaterMarks() },
            )
        }
        // Runs after each successful composition; trySend does not suspend and drops the signal if
        // the channel cannot accept it.
        SideEffect {
            if (start.value != end.value) channel.trySend(Unit)
        }
    }

}
