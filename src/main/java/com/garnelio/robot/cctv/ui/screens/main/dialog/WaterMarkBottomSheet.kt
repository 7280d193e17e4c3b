package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.model.AppConfig
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.ui.components.WaterMarkWorkspace
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.cctv.ui.shapes.HandleCardShape
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import org.koin.compose.viewmodel.koinViewModel

val SwatchColors = listOf(
    Color.Black, Color.White, Color.DarkGray, Color.Gray,
    Color.LightGray, Color.Red, Color.Green, Color.Blue,
    Color.Yellow, Color.Cyan, Color.Magenta, Color.Transparent
)


@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WaterMarkBottomSheet(
    model: WaterMarkViewModel = koinViewModel(),
    onDismiss: () -> Unit = {}
) {
    // The config is collected only while the lifecycle is at least STARTED. It feeds the list rows
    // and the editor sizes.
    val configState = model.configState.collectAsStateWithLifecycle()
    // Keyed on Unit, so the query runs once when the sheet enters composition. On leaving
    // composition, every mark is saved and edit mode is reset to false, so the next opening starts
    // in the list view rather than the editor.
    DisposableEffect(Unit) {
        model.queryWaterMarks()
        onDispose {
            model.saveAllMarks()
        }
    }

    val keyboardVisibled = remember { mutableStateOf(false) }
    val imeVisible = WindowInsets.isImeVisible
    // Reruns on every keyboard show or hide. The mirrored flag picks the card shape below, so the
    // shape follows the keyboard.
    LaunchedEffect(imeVisible) {
        if (imeVisible) {
            println("软键盘已弹出")
        } else {
            println("软键盘已收起")
        }
        keyboardVisibled.value = imeVisible
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                // A tap anywhere outside the card closes the sheet. Taps inside are consumed by
                // the card's own clickable.
                onDismiss()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The flag chooses between the field list and the layout editor. "Position adjustment"
        // sets it to true, and cancel or dispose sets it back to false.
        if (!model.state.isEdited) {
            // The empty clickable on this card consumes taps so they never reach the outer box,
            // which dismisses the sheet on any tap outside the card.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 70.dp)
                    .size(width = 1930.dp, height = 1320.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                BlueGrey,
                                BlueGrey.copy(alpha = 0.5f)
                            )
                        ),
                        shape = if (keyboardVisibled.value) {
                            // While the keyboard is up, a plain rounded card replaces the handle
                            // shape.
                            RoundedCornerShape(20.dp)
                        } else {
                            HandleCardShape(180.dp, 220.dp, 0.458f, 20.dp, 15.dp)
                        }
                    )
                    .padding(bottom = 200.dp)
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .padding(bottom = 100.dp)
                        .size(
                            width = 1660.dp,
                            height = 900.dp
                        )
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The headers overlap in one box and are placed only by their start padding.
                    // Moving a column means changing its offset here.
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = stringResource(R.string.display_field),
                            modifier = Modifier
                                .padding(start = 20.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )
                        Text(
                            text = stringResource(R.string.parameters),
                            modifier = Modifier
                                .padding(start = 676.43.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )
                        Text(
                            text = stringResource(R.string.on_off),
                            modifier = Modifier
                                .padding(start = 881.62.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )
                        Text(
                            text = stringResource(R.string.font_size),
                            modifier = Modifier
                                .padding(start = 1030.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )
                        Text(
                            text = stringResource(R.string.font_color),
                            modifier = Modifier
                                .padding(start = 1233.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )

                        Text(
                            text = stringResource(R.string.background_color),
                            modifier = Modifier
                                .padding(start = 1433.dp),
                            color = DarkSlateGrey,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.W700
                        )
                    }

                    LazyColumn(
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(15.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val waterMarks = model.waterMarks

                        // Each row gets the shared model and the config value current at this
                        // composition.
                        items(waterMarks) { item ->
                            WaterMarkItem(
                                item = item,
                                model = model,
                                config = configState.value
                            )
                        }
                    }

                    ActionButton(
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(top = 20.dp, end = 40.dp)
                            .widthIn(min = 194.dp)
                            .height(54.dp),
                        text = stringResource(R.string.position_adjustment),
                        onClick = {
                            model.onEditedModel(true)

                        }
                    )
                }
            }
        } else {
            ConstraintLayout(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The buttons form a row that runs leftward from the workspace's bottom-right
                // corner: save, then cancel to its left, then rest to the left of cancel.
                val (front, save, cancel, rest) = createRefs()
                val frontSize = configState.value.frontSize
                // Fall back to 16:9 until a valid front size is known
                var ratio = 16f / 9f
                if (frontSize.second > 0 && frontSize.first > 0) {
                    // For example, 1920x1080 gives 1920 / 1080 ≈ 1.78. Both sides are checked
                    // positive first, so the division never uses a zero height.
                    val frontRatio = frontSize.first / frontSize.second.toFloat()
                    // Any non-finite result keeps the 16:9 fallback.
                    if (!frontRatio.isNaN() && !frontRatio.isInfinite()) {
                        ratio = frontRatio
                    }
                }
                // Fit the workspace by width when it is wider than the surface, else by height
                val workspaceModifier = if (ratio >
                    configState.value.surfaceSize.first.toFloat() / configState.value.surfaceSize.second
                ) {
                    // For example, a 1.78 workspace on a 1280x800 surface (1.6) is wider than the
                    // surface. It takes 75% of the width, and the height follows from the ratio.
                    Modifier.fillMaxWidth(0.75f).aspectRatio(ratio)
                } else {
                    // Otherwise it takes 67.5% of the height, and the width follows from the
                    // ratio, so it cannot overflow vertically.
                    Modifier.fillMaxHeight(0.675f).aspectRatio(ratio)
                }
                WaterMarkWorkspace(
                    modifier = workspaceModifier
                        .constrainAs(front) {
                            centerTo(parent)
                        },
                    waterMarks = model.waterEditMarks,
                    designWidth = frontSize.first,
                    designHeight = frontSize.second,
                    onUpdate = {
                        model.updateMarkOnEdit(it)
                    }
                )
                ActionButton(
                    modifier = Modifier
                        .size(width = 194.dp, height = 54.dp)
                        .constrainAs(save) {
                            // Save hangs directly under the workspace, flush with its right edge,
                            // so the whole button row moves with the workspace size.
                            top.linkTo(front.bottom)
                            end.linkTo(front.end)
                        },
                    text = stringResource(R.string.Save),
                    onClick = {
                        model.saveEditMarks()
                    }
                )
                ActionButton(
                    modifier = Modifier
                        .size(width = 194.dp, height = 54.dp)
                        .constrainAs(cancel) {
                            // Cancel and rest align to the top of the previous button, so only
                            // save is tied to the workspace.
                            top.linkTo(save.top)
                            end.linkTo(save.start)
                        },
                    text = stringResource(R.string.cancel),
                    onClick = {
                        model.onEditedModel(false)
                    }
                )

                ActionButton(
                    modifier = Modifier
                        .size(width = 194.dp, height = 54.dp)
                        .constrainAs(rest) {
                            top.linkTo(cancel.top)
                            end.linkTo(cancel.start)
                        },
                    text = stringResource(R.string.rest),
                    onClick = {
                        model.onEditedModel(true)
                    }
                )

            }
        }
    }

}

/**
 * One settings row. Three fixed keys get their own previews; every other key falls through to the
 * custom preview. Only the distance preview reads the config.
 */
@Composable
fun WaterMarkItem(item: WaterMarkEntity, model: WaterMarkViewModel, config: AppConfig) {
    when (item.key) {
        "up_direction" -> DirectionMarkBottomSheetPreview(entry = item, model = model)
        "distance" -> DistanceMarkBottomSheetPreview(entity = item, model = model, config = config)
        "logo" -> BmpWaterMarkBottomSheetPreview(entity = item, model = model)
        else -> CustomMarkBottomSheetPreview(entry = item, model = model)
    }
}
