/*
 * Builds the watermark settings sheet and its colour pickers in Jetpack Compose.
 * WaterMarkBottomSheet asks WaterMarkViewModel for the marks when it appears and calls
 * saveAllMarks when it leaves. model.state.isEdited chooses between a table of rows and a position
 * editor. WaterMarkItem picks each table row by the mark's key. Most rows report a change as a
 * copy of their WaterMarkEntity with one field replaced, so the displayed values come back from
 * the view model. Colour cells open ColorSwatchPickerPopup, whose position provider writes an
 * arrow bias that its Canvas reads while drawing; ColorSwatchPickerContent, ColorSwatch and
 * ArrowBubbleShape make up a second, grid-style picker.
 */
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
import android.net.Uri
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalContext
import com.garnelio.robot.cctv.utils.toBitmap
import com.garnelio.robot.pipecrawler.utils.LogPlus
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.cctv.ui.components.EditText
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.ui.theme.LineGrey
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.garnelio.robot.pipecrawler.ui.theme.LightGrayBg
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.Stroke
import com.garnelio.robot.pipecrawler.ui.theme.TealBackground
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Palette for the grid picker: twelve colours, which ColorSwatchPickerContent splits into two rows
 * of six. Color.Transparent, last here, is drawn by ColorSwatch as the crossed-out "none" cell
 * rather than as a colour.
 */
val SwatchColors = listOf(
    Color.Black, Color.White, Color.DarkGray, Color.Gray,
    Color.LightGray, Color.Red, Color.Green, Color.Blue,
    Color.Yellow, Color.Cyan, Color.Magenta, Color.Transparent
)


/**
 * Full-screen sheet. A tap that reaches the outer Box calls onDismiss. The inner panel has an
 * empty clickable that takes taps on the panel itself, so only taps outside it dismiss. The opt-in
 * is needed for WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WaterMarkBottomSheet(
    model: WaterMarkViewModel = koinViewModel(),
    onDismiss: () -> Unit = {}
) {
    // The lifecycle-aware collection stops reading configState while the screen is below STARTED.
    // Its current value feeds both the distance rows and the editor's aspect-ratio choice.
    val configState = model.configState.collectAsStateWithLifecycle()
    // Keyed on Unit, so the query runs once when the sheet enters composition. On leaving
    // composition, every mark is saved and edit mode is reset to false, so the next opening starts
    // in the list view rather than the editor.
    DisposableEffect(Unit) {
        model.queryWaterMarks()
        // Runs once when the sheet leaves composition, whether through onDismiss or the parent
        // removing it, and only calls saveAllMarks.
        onDispose {
            model.saveAllMarks()
        }
    }

    // The panel shape reads this copy of the keyboard state, not imeVisible directly, so the shape
    // changes once the effect below has stored the new value.
    val keyboardVisibled = remember { mutableStateOf(false) }
    val imeVisible = WindowInsets.isImeVisible
    // The effect restarts on every change of imeVisible. It prints the new keyboard state to
    // standard output and then copies it into keyboardVisibled.
    LaunchedEffect(imeVisible) {
        if (imeVisible) {
            println("软键盘已弹出")
        } else {
            println("软键盘已收起")
        }
        keyboardVisibled.value = imeVisible
    }

    // Outer layer covering the whole window. Its clickable is the dismiss path for anything not
    // handled by a child.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                onDismiss()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // List view while not editing; the else branch shows the position editor over the same
        // full-screen Box.
        if (!model.state.isEdited) {
            // Modifier order matters here. The first bottom padding lifts the 1930×1320 dp panel
            // 70 dp off the bottom. The gradient and shape are drawn over that full panel size.
            // The later 200 dp bottom padding only shrinks the area given to the content. The
            // empty clickable keeps taps on the panel from reaching the outer dismiss handler.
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
                            // While the keyboard is shown the panel becomes a plain rounded
                            // rectangle; otherwise it uses HandleCardShape.
                            RoundedCornerShape(20.dp)
                        } else {
                            HandleCardShape(180.dp, 220.dp, 0.458f, 20.dp, 15.dp)
                        }
                    )
                    .padding(bottom = 200.dp)
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                // Fixed 1660×900 dp scrolling column that holds the header, the row list and the
                // position-adjustment button.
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
                    // Column headings are placed by hand-set start offsets in one Box, not by a
                    // layout. They line up with the start paddings used inside each row, such as
                    // the toggle at 875 dp and the size spinner at 1013 dp. Moving a row element
                    // means moving its heading too.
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

                    // weight(1f) gives the list whatever height the header and the button leave
                    // inside the column.
                    LazyColumn(
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(15.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each recomposition of the list content reads the list from the model.
                        val waterMarks = model.waterMarks

                        // No key is passed, so rows are matched to list positions. The same config
                        // value is handed to every row, though only the distance row uses it.
                        items(waterMarks) { item ->
                            WaterMarkItem(
                                item = item,
                                model = model,
                                config = configState.value
                            )
                        }
                    }

                    // Switches the sheet into the position editor through onEditedModel(true).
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
            // Editor view: a workspace centred on screen, with Save, Cancel and a third button
            // chained leftwards under its right edge.
            ConstraintLayout(
                modifier = Modifier.fillMaxSize(),
            ) {
                val (front, save, cancel, rest) = createRefs()
                // frontSize is read as width in first and height in second, as designWidth and
                // designHeight below show.
                val frontSize = configState.value.frontSize
                // Fall back to 16:9 until a valid front size is known
                var ratio = 16f / 9f
                // Requiring both sides to be positive avoids dividing by zero. A 1920×1080 front
                // size gives about 1.778; a 0×1080 size keeps the 16:9 default.
                if (frontSize.second > 0 && frontSize.first > 0) {
                    val frontRatio = frontSize.first / frontSize.second.toFloat()
                    if (!frontRatio.isNaN() && !frontRatio.isInfinite()) {
                        ratio = frontRatio
                    }
                }
                // Fit the workspace by width when it is wider than the surface, else by height
                val workspaceModifier = if (ratio >
                    configState.value.surfaceSize.first.toFloat() / configState.value.surfaceSize.second
                ) {
                    Modifier.fillMaxWidth(0.75f).aspectRatio(ratio)
                } else {
                    Modifier.fillMaxHeight(0.675f).aspectRatio(ratio)
                }
                // The workspace edits model.waterEditMarks, which is a separate property from
                // waterMarks shown in the list. Each change goes through updateMarkOnEdit, and the
                // design size lets the workspace map positions to frontSize coordinates.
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
                // Save calls saveEditMarks. It does not call onEditedModel itself, so whether the
                // editor closes depends on that method.
                ActionButton(
                    modifier = Modifier
                        .size(width = 194.dp, height = 54.dp)
                        .constrainAs(save) {
                            // Top of Save is pinned to the workspace bottom and its end to the
                            // workspace end. Cancel and the third button hang off Save in turn, so
                            // the row moves with the workspace.
                            top.linkTo(front.bottom)
                            end.linkTo(front.end)
                        },
                    text = stringResource(R.string.Save),
                    onClick = {
                        model.saveEditMarks()
                    }
                )
                // Cancel only calls onEditedModel(false), which returns to the list view.
                ActionButton(
                    modifier = Modifier
                        .size(width = 194.dp, height = 54.dp)
                        .constrainAs(cancel) {
                            top.linkTo(save.top)
                            end.linkTo(save.start)
                        },
                    text = stringResource(R.string.cancel),
                    onClick = {
                        model.onEditedModel(false)
                    }
                )

                // This button calls onEditedModel(true) while the editor is already open. Any
                // effect beyond staying in edit mode comes from that method.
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
 * custom preview. Only the distance preview reads the config, so changes to it recompose this item.
 */
@Composable
fun WaterMarkItem(item: WaterMarkEntity, model: WaterMarkViewModel, config: AppConfig) {
    // Keys are matched exactly. Any key other than the three listed, including keys that do not
    // start with "custom", gets the custom row. In that row the text field becomes read-only for
    // non-"custom" keys.
    when (item.key) {
        "up_direction" -> DirectionMarkBottomSheetPreview(entry = item, model = model)
        "distance" -> DistanceMarkBottomSheetPreview(entity = item, model = model, config = config)
        "logo" -> BmpWaterMarkBottomSheetPreview(entity = item, model = model)
        else -> CustomMarkBottomSheetPreview(entry = item, model = model)
    }
}

// Preview card for the image watermark; picking an image from the gallery updates the mark.
@Composable
fun BmpWaterMarkBottomSheetPreview(
    entity: WaterMarkEntity = WaterMarkEntity(
        "logo"
    ), model: WaterMarkViewModel = koinViewModel()
) {
    val context = LocalContext.current


    // The photo picker returns null when the user backs out; in that case only a message is
    // printed. A returned uri is turned into a bitmap, and the mark is updated only if that
    // conversion gives a non-null bitmap.
    val launcher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            uri?.let {
                val newImage = uri.toBitmap(context)

                newImage?.let {
                    // bmpSize is taken from the decoded bitmap's pixel width and height, so the
                    // width and height fields in the row start from the image's own size.
                    model.updateMark(
                        entity.copy(
                            bmp = it, bmpSize = Size(it.width, it.height)
                        )
                    )
                }


                // The uri is logged at error level even when decoding produced no bitmap.
                LogPlus.e("选中的图片地址: $uri")
            } ?: println("未选择图片")
        }
    // Same 75 dp row card as the other previews. The content lives in BmpWaterMarkPreviewContent
    // so the launcher can be passed in.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(5.dp),
        color = DarkSlateGrey,
        contentColor = DarkSlateGrey,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        BmpWaterMarkPreviewContent(entity, model, launcher)
    }
}

/**
 * Row contents are overlaid in one Box, and each element is placed by its own start padding. The
 * only exception is the image, which is measured from the right edge.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun BmpWaterMarkPreviewContent(
    entity: WaterMarkEntity, model: WaterMarkViewModel,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = stringResource(watermarkLabelRes(entity.key)),
            color = Color.Black,
            fontSize = 24.sp,
            fontWeight = FontWeight.W800,
            modifier = Modifier.padding(start = 20.dp)
        )
        // 2 dp vertical rules at 269, 844 and 984 dp separate the columns in every row type.
        Spacer(modifier = Modifier
            .padding(start = 269.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))
        // Placed from the right: in the 1660 dp-wide list its right edge lands at 1660 − 1057 =
        // 603 dp, just before the select button at 623 dp. A different row width moves the image.
        GlideImage(entity.bmp,
            "logo",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 1057.dp)
                .height(60.dp))
        // Placeholder text is shown only while no bitmap is set.
        if (entity.bmp == null) {
            Text(
                text = stringResource(R.string.none_selected),
                modifier = Modifier.padding(start = 433.dp),
                color = Color.Black,
                fontSize = 24.sp
            )
        }
        val selectNew = stringResource(R.string.select_new)
        // model.isRecorded is read when the button is pressed, not when the lambda is built, so a
        // recording that starts later still blocks the picker. While recording, a toast is shown
        // instead of launching.
        val onSelect = remember(model, launcher) {
            {
                if (model.isRecorded) R.string.recording_unable_operate.toast() else {
                    launcher.launch(
                        PickVisualMediaRequest(
                            mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
            }
        }
        ActionButton(
            Modifier
                .padding(start = 623.dp)
                .size(194.dp, 54.dp), selectNew,
            onClick = onSelect
        )


        Spacer(modifier = Modifier
            .padding(start = 844.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))
        // The lambda is remembered per entity instance. Because updateMarkEnabled copies the
        // captured entity, a lambda kept from an older entity would write its older fields back.
        DarkToggle(
            Modifier
                .padding(start = 875.dp)
                .size(100.dp, 40.dp), entity.enabled,
            onCheckedChange = remember(model, entity) { { updateMarkEnabled(model, entity, it) } }
        )

        Spacer(modifier = Modifier
            .padding(start = 984.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))

        Row(
            modifier = Modifier.padding(start = 1013.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing bmpSize shows as 0 in both fields. The raw text goes to updateBmpWidth and
            // updateBmpHeight, which receive the entity for the other fields.
            val widthText = (entity.bmpSize?.width ?: 0).toString()
            EditText(Modifier.size(80.dp, 54.dp), widthText, onValueChange = remember(
                model,
                entity
            ) {
                { it ->
                    model.updateBmpWidth(it.text, entity)
                }
            })
            Text("X", fontSize = 30.sp, color = Color.Black)
            val heightValue = entity.bmpSize?.height ?: 0
            EditText(
                Modifier.size(80.dp, 54.dp),
                text = heightValue.toString(),
                onValueChange = remember(model, entity) {
                    { it ->
                        model.updateBmpHeight(it.text, entity)
                    }
                }
            )
        }
    }
}

/**
 * Only enabled changes; every other field comes from the snapshot passed in, so that snapshot must
 * be current.
 */
private fun updateMarkEnabled(model: WaterMarkViewModel, entity: WaterMarkEntity, enabled: Boolean) {
    model.updateMark(entity.copy(enabled = enabled))
}

@Composable
fun CustomMarkBottomSheetPreview(
    entry: WaterMarkEntity = WaterMarkEntity("custom1"),
    model: WaterMarkViewModel = koinViewModel()
) {
    // Row for custom keys and for any key WaterMarkItem does not recognise.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(5.dp),
        color = DarkSlateGrey,
        contentColor = DarkSlateGrey,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp,
        border = null
    ) {

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            Text(
                text = stringResource(id = watermarkLabelRes(entry.key)),
                modifier = Modifier.padding(start = 20.dp),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.W800
            )

            Spacer(
                modifier = Modifier
                    .padding(start = 269.dp)
                    .size(width = 2.dp, height = 58.dp)
                    .background(LineGrey)
            )

            // A new TextFieldValue is built on every recomposition with the caret set to the end.
            // For "abc" that is TextRange(3), so the caret sits at the end after each update. The
            // whole TextFieldValue, not just the string, goes to setCustomMarkText.
            BasicTextField(
                value = TextFieldValue(entry.text, selection = TextRange(entry.text.length)),
                onValueChange = remember(model, entry) { { value -> model.setCustomMarkText(entry, value) } },
                modifier = Modifier
                    .padding(start = 298.dp)
                    .size(width = 519.dp, height = 54.dp)
                    .border(
                        width = 2.dp,
                        color = if (entry.key.startsWith("custom")) Color.Black else Color.Transparent,
                        shape = RoundedCornerShape(6.dp)
                    )
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (entry.key.startsWith("custom")) Color.White else Color.Transparent,
                        RoundedCornerShape(6.dp)
                    ),
                // Only custom watermarks have editable text
                readOnly = !entry.key.startsWith("custom"),
                textStyle = TextStyle.Default.copy(color = Color.Black, fontSize = 24.sp),
                singleLine = true,
                cursorBrush = SolidColor(Color.Black),
                decorationBox = { innerTextField -> innerTextField() }
            )

            Spacer(
                modifier = Modifier
                    .padding(start = 844.dp)
                    .size(width = 2.dp, height = 58.dp)
                    .background(LineGrey)
            )

            // Enabled state goes through setCustomMarkEnabled, not through updateMark with a copy
            // as in the other rows.
            DarkToggle(
                modifier = Modifier
                    .padding(start = 875.dp)
                    .size(width = 100.dp, height = 40.dp),
                checked = entry.enabled,
                onCheckedChange = remember(model, entry) { { checked -> model.setCustomMarkEnabled(entry, checked) } }
            )

            Spacer(
                modifier = Modifier
                    .padding(start = 984.dp)
                    .size(width = 2.dp, height = 58.dp)
                    .background(LineGrey)
            )

            // 12 to 64 inclusive is 53 choices. textSize is truncated before lookup, so 24f gives
            // index 12 and 24.9f also gives 12. A size outside the range, such as 10f, gives index
            // −1. The empty label with 0 dp width leaves the spinner without a caption.
            val sizes = (12..64).toList()
            CustomSpinner(
                Modifier
                    .padding(start = 1013.dp)
                    .size(width = 184.dp, height = 54.dp),
                "",
                0.dp,
                sizes.indexOf(entry.textSize.toInt()),
                sizes,
                DarkSlateGrey
            ) { index, _ -> model.setCustomMarkTextSizeSp(entry, sizes[index]) }

            // Picked colours are stored as ARGB ints via toArgb; the text colour sits at 1268 dp
            // and the background colour at 1488 dp.
            ColorSwatchButton(
                modifier = Modifier.padding(start = 1268.dp),
                color = entry.textColor,
                onColorPicked = remember(entry, model) { { color -> model.setCustomMarkTextColor(entry, color.toArgb()) } }
            )

            ColorSwatchButton(
                modifier = Modifier.padding(start = 1488.dp),
                color = entry.background,
                onColorPicked = remember(entry, model) { { color -> model.setCustomMarkBackground(entry, color.toArgb()) } }
            )
        }
    }
}

// Preview row for the direction watermark: label, on/off toggle, text size and text color.
@Composable
fun DirectionMarkBottomSheetPreview(
    entry: WaterMarkEntity,
    model: WaterMarkViewModel
) {
    // Unlike the custom row, the direction row has no text field and no background-colour cell,
    // and its lambdas are rebuilt on every recomposition. Each one still captures the current
    // entry.
    val summaryColor = Color.Black
    val sectionDivider = com.garnelio.robot.pipecrawler.ui.theme.LineGrey
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(5.dp),
        color = com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey,
        contentColor = com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = stringResource(watermarkLabelRes(entry.key)),
                modifier = Modifier.padding(start = 20.dp),
                color = summaryColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.W800
            )
            Spacer(modifier = Modifier.padding(start = 269.dp).size(2.dp, 58.dp).background(sectionDivider))
            Spacer(modifier = Modifier.padding(start = 844.dp).size(2.dp, 58.dp).background(sectionDivider))
            DarkToggle(
                modifier = Modifier.padding(start = 875.dp).size(width = 100.dp, height = 40.dp),
                checked = entry.enabled,
                onCheckedChange = { model.updateMark(entry.copy(enabled = it)) }
            )
            Spacer(modifier = Modifier.padding(start = 984.dp).size(2.dp, 58.dp).background(sectionDivider))
            val sizeOptions = (12..64).toList()
            // Same truncating lookup as the custom row: a size outside 12 to 64 gives −1.
            val sizeIndex = sizeOptions.indexOf(entry.textSize.toInt())
            CustomSpinner(
                modifier = Modifier.padding(start = 1013.dp).size(184.dp, 54.dp),
                label = "",
                labelWidth = 0.dp,
                selectedIndex = sizeIndex,
                options = sizeOptions,
                contentColor = com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey,
                onOptionSelected = { position, _ ->
                    model.updateMark(entry.copy(textSize = sizeOptions[position].toFloat()))
                }
            )
            ColorSwatchButton(
                modifier = Modifier.padding(start = 1268.dp),
                color = entry.textColor
            ) { model.updateMark(entry.copy(textColor = it.toArgb())) }
        }
    }
}

@Composable
fun DistanceMarkBottomSheetPreview(
    entity: WaterMarkEntity = WaterMarkEntity("distance"),
    model: WaterMarkViewModel = koinViewModel(),
    config: AppConfig = AppConfig(),
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(5.dp),
        color = DarkSlateGrey,
        contentColor = DarkSlateGrey,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        // Distance row: besides the usual toggle, size and colours, it carries a second toggle for
        // showing both distances.
        Box(
            modifier = Modifier.Companion.fillMaxSize(),
            contentAlignment = Alignment.Companion.CenterStart
        ) {
            // 라벨
            Text(
                text = stringResource(watermarkLabelRes(entity.key)),
                modifier = Modifier.padding(start = 20.dp),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.W800
            )
            Spacer(
                modifier = Modifier
                    .padding(start = 269.dp)
                    .size(2.dp, 58.dp)
                    .background(LineGrey)
            )
            // Placed from the right edge: at a 1660 dp row width its text ends at 1660 − 955 = 705
            // dp, just before the toggle at 715 dp.
            Text(
                text = stringResource(R.string.display_both_distances),
                modifier = Modifier
                    .align(Alignment.Companion.CenterEnd)
                    .padding(end = 955.dp),
                color = Color.Black,
                fontSize = 24.sp
            )
            // This toggle reads model.state.bothDised rather than a field of the entity. Changes
            // go straight to saveDisBoth, remembered once per model.
            DarkToggle(
                modifier = Modifier
                    .padding(start = 715.dp)
                    .size(100.dp, 40.dp),
                checked = model.state.bothDised,
                onCheckedChange = remember(model) { model::saveDisBoth }
            )
            Spacer(
                modifier = Modifier
                    .padding(start = 844.dp)
                    .size(2.dp, 58.dp)
                    .background(LineGrey)
            )
            DarkToggle(
                modifier = Modifier
                    .padding(start = 875.dp)
                    .size(100.dp, 40.dp),
                checked = entity.enabled,
                onCheckedChange = remember(model, entity) {
                    { enabled: Boolean ->
                        model.updateMark(entity.copy(enabled = enabled))
                    }
                }
            )
            Spacer(
                modifier = Modifier
                    .padding(start = 984.dp)
                    .size(2.dp, 58.dp)
                    .background(LineGrey)
            )
            // 텍스트 크기 스피너
            val textSizeOptions = (12..64).toList()
            // Same truncating lookup into 12 to 64 as the other rows; a size outside that range
            // gives −1.
            val currentIndex = textSizeOptions.indexOf(entity.textSize.toInt())
            // This row converts the option's string form instead of using the index. For example,
            // "24" is stored as 24f.
            CustomSpinner(
                Modifier
                    .padding(start = 1013.dp)
                    .size(184.dp, 54.dp),
                "",
                0.dp,
                currentIndex,
                textSizeOptions,
                DarkSlateGrey,
                onOptionSelected = remember(model, entity) {
                    { _: Int, item: String -> model.updateMark(entity.copy(textSize = item.toFloat())) }
                }
            )


            ColorSwatchButton(
                modifier = Modifier
                    .padding(start = 1268.dp),
                color = entity.textColor,
                onColorPicked = remember(model, entity) {
                    { color: Color -> model.updateMark(entity.copy(textColor = color.toArgb())) }
                }
            )
            ColorSwatchButton(
                modifier = Modifier
                    .padding(start = 1488.dp),
                color = entity.background,
                onColorPicked = remember(model, entity) {
                    { color: Color -> model.updateMark(entity.copy(background = color.toArgb())) }
                }
            )
        }
    }
}

/**
 * Renders the whole sheet in the app theme with a view model obtained from Koin and a no-op
 * dismiss.
 */
@Composable
fun WaterMarkPreview() {
    PipeCrawlerTheme {
        WaterMarkBottomSheet(model = koinViewModel(), onDismiss = {})
    }
}


/**
 * Square icon button that is teal when active and light grey otherwise. The 36 dp image has 4 dp
 * padding, so the bitmap is drawn in a 28 dp area.
 */
@Composable
private fun AlignButton(
    icon: ImageBitmap,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val bgColor = if (isActive) TealBackground
    else LightGrayBg
    IconButton(
        modifier = modifier.background(bgColor, RoundedCornerShape(4.dp)),
        onClick = onClick
    ) {
        Image(
            modifier = Modifier
                .size(36.dp)
                .padding(4.dp),
            contentDescription = null,
            bitmap = icon
        )
    }
}
/**
 * Shows the current colour, stored as an ARGB int, as a 54 dp square. Tapping it opens
 * ColorSwatchPickerPopup anchored below the square. Picking a colour calls onColorPicked and then
 * closes the popup.
 */
@Composable
fun ColorSwatchButton(
    modifier: Modifier = Modifier,
    color: Int,
    onColorPicked: (Color) -> Unit
) {
    // Local to each button, so every colour cell opens and closes its own popup.
    var showPopup by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .size(54.dp)
                .background(Color(color), RoundedCornerShape(4.dp))
                .border(2.dp, Color.Black, RoundedCornerShape(4.dp))
                .clickable {
                    showPopup = true
                }
        )
        if (showPopup) {
            // Rebuilt whenever the caller passes a new onColorPicked. Callers that remember their
            // lambda per entity therefore get a wrapper that writes from the current entity.
            val onPicked = remember(onColorPicked) {
                { color: Color ->
                    onColorPicked.invoke(color)
                    showPopup = false
                }
            }
            ColorSwatchPickerPopup(
                onDismissRequest = { showPopup = false },
                onPickedColor = onPicked
            )
        }
    }


}
/**
 * Vertical list of eight colour strips under a small arrow. A strip tap calls onPickedColor; a tap
 * outside or back calls onDismissRequest. arrowBias is shared between the position provider, which
 * writes it, and the Canvas, which reads it while drawing.
 */
@Composable
fun ColorSwatchPickerPopup(
    onDismissRequest: () -> Unit,
    onPickedColor: (color: Color) -> Unit
){
    val triangleWidth = 10.dp
    // Horizontal arrow position as a fraction of the arrow strip's width. It starts at 0.5
    // (centred) until the first placement.
    val arrowBias = remember {
        mutableFloatStateOf(0.5f)
    }
    val density = LocalDensity.current
    // Gap between the anchor's bottom and the popup, converted once to whole pixels.
    val gapPx = with(density) { 4.dp.toPx().toInt() }
    // Centres the popup below the anchor, keeps it inside the window and aims the arrow at the anchor.
    val positionProvider = remember(gapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Example: an anchor at x 100 px and 54 px wide has its centre at 127. A 300 px
                // popup would start at −23, which is clamped to 0.
                val anchorCenterX = anchorBounds.left + anchorBounds.width / 2
                // The upper bound is floored at 0, so a popup wider than the window is placed at
                // the left edge instead of at a negative x.
                val x = (anchorCenterX - popupContentSize.width / 2)
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                val y = anchorBounds.bottom + gapPx

                if (popupContentSize.width > 0) {
                    // Continuing the example: (127 − 0) / 300 ≈ 0.42, so the arrow is drawn 42%
                    // across instead of at the middle.
                    val bias = (anchorCenterX - x).toFloat() / popupContentSize.width
                    arrowBias.floatValue = bias.coerceIn(0f, 1f)
                } else {
                    // Before the content is measured its width can be 0; falling back to 0.5
                    // avoids dividing by zero.
                    arrowBias.floatValue = 0.5f
                }
                return IntOffset(x, y)
            }
        }
    }
    // focusable = true lets the popup take key and back events, so back and outside taps reach
    // onDismissRequest.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true
        )
    ) {
        PipeCrawlerTheme {
            // Eight colours, each shown as a thin strip.
            val colorRow = listOf(Color.White, Color.Yellow, Color.Cyan, Color.Green, Color.Magenta, Color.Red, Color.Blue, Color.Black)
            Column(
                modifier = Modifier
                    .width(150.dp)
                    .shadow(8.dp, RoundedCornerShape(8.dp))
                    .background(LightGrayBg, RoundedCornerShape(8.dp))
                    .border(1.dp, Stroke, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 8 dp strip at the top of the panel holding the arrow.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                ) {
                    // arrowBias is read here in the draw phase, so a new bias redraws the arrow
                    // without recomposing the popup.
                    Canvas(
                        Modifier
                            .matchParentSize()
                    ) {
                        val w = size.width
                        val triangleW = triangleWidth.toPx()
                        val half = triangleW / 2f
                        // Example: a canvas 268 px wide with bias 0.42 puts the arrow tip at about
                        // 113 px.
                        val x = w * arrowBias.floatValue
                        // Triangle with its base on the strip's bottom edge and its tip at the
                        // top, triangleWidth wide.
                        val path = Path().apply {
                            moveTo(x - half, size.height)
                            lineTo(x, 0f)
                            lineTo(x + half, size.height)
                            close()
                        }
                        // Filled first in the panel colour, then outlined with Stroke, so the
                        // border is drawn over the fill.
                        drawPath(
                            path = path,
                            color = LightGrayBg,
                            style = Fill
                        )

                        drawPath(
                            path = path,
                            color = Stroke,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx())
                        )
                    }

                    Box(
                        Modifier
                            .matchParentSize()
                            .offset(y = 1.dp)
                            .background(LightGrayBg)
                    )
                }

                // Each colour is drawn as a full-width 2 dp line inside a padded, clickable box.
                // The box gives the line a larger tap area.
                colorRow.forEach { color->
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 4.dp)
                            .clickable {
                                onPickedColor.invoke(color)
                            }
                            .fillMaxWidth()
                    ) {
                        Box(
                            modifier = Modifier
                                .padding(vertical = 8.dp)
                                .fillMaxWidth()
                                .height(2.dp)
                                .background(color)
                        )
                    }
                }
            }
        }
    }
}

// Colour swatch picker content and a single colour swatch button.

/**
 * Expanded swatch picker: a dark arrow-bubble panel with a grid of colour
 * squares, 6 per row, 10dp gaps.
 */
@Composable
private fun ColorSwatchPickerContent(
    tailOffset: Dp,
    tailWidthDp: MutableFloatState,
    onColorSelected: (Color) -> Unit,
) {
    // The bubble shape is painted first. Padding by tailOffset then moves the swatches below the
    // tail before the 16 dp inner padding. tailWidthDp.floatValue is read during composition, so a
    // change to it recomposes this panel.
    Column(
        modifier =
            Modifier
                .background(
                    color = Color(0xFF3A3A3A),
                    shape = ArrowBubbleShape(tailOffset = tailOffset, tailWidthDp = tailWidthDp.floatValue),
                ).padding(top = tailOffset)
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(6) turns the twelve SwatchColors into two rows of six; a list of any other
        // length would end with a shorter row.
        SwatchColors.chunked(6).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { color ->
                    ColorSwatch(color = color, onClick = { onColorSelected(color) })
                }
            }
        }
    }
}

/**
 * A 48 dp rounded swatch that calls onClick. Only alpha 0 counts as "none", so a partly
 * transparent colour is still drawn as a colour.
 */
@Composable
private fun ColorSwatch(
    color: Color,
    onClick: () -> Unit,
) {
    // A fully transparent colour means "none": shown white with a red diagonal.
    val isNone = color.alpha == 0f
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isNone) Color.White else color)
                .border(1.dp, Color.Black.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
                .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isNone) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The diagonal runs from bottom-left to top-right. strokeWidth is in pixels, so it
                // looks thinner on denser screens.
                drawLine(
                    color = Color.Red,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                    strokeWidth = 3f,
                )
            }
        }
    }
}

/**
 * A rounded panel with a triangular tail of height [tailOffset] and width [tailWidthDp] dp rising
 * from the middle of its top edge.
 */
private class ArrowBubbleShape(private val tailOffset: Dp, private val tailWidthDp: Float) : Shape {
    /**
     * The outline is one path: a rounded body starting tail pixels down, plus a triangle whose tip
     * is at the top centre.
     */
    override fun createOutline(size: androidx.compose.ui.geometry.Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val tail = with(density) { tailOffset.toPx() }
        // tailWidthDp is a plain Float, turned into dp here and halved for each side of the tip.
        val half = with(density) { tailWidthDp.dp.toPx() } / 2f
        val corner = with(density) { 8.dp.toPx() }
        val path = Path().apply {
            // The body begins at y = tail, so the band above it holds only the tail. Example at
            // density 2 with tailOffset 10 dp: the body starts at 20 px.
            addRoundRect(RoundRect(0f, tail, size.width, size.height, CornerRadius(corner)))
            // Example: width 400 px, tail 20 px, tail width 20 dp at density 2. The base runs from
            // 180 to 220 px at y 20 and the tip is at (200, 0).
            moveTo(size.width / 2f - half, tail)
            lineTo(size.width / 2f, 0f)
            lineTo(size.width / 2f + half, tail)
            close()
        }
        // A Generic outline is needed because the combined body-and-tail path is neither a plain
        // rectangle nor a single rounded rectangle.
        return Outline.Generic(path)
    }
}
