/*
 * Shows a just-captured photo as a small corner preview that closes itself after a five-second
 * countdown, and opens a full-screen annotation editor when its button is pressed.
 * PhotoCaptureDialog keeps its own copy of the path being edited. Pressing the preview button
 * stores the incoming path in that copy and reports the preview as dismissed, and the editor
 * renders while the copy is non-null. PhotoEditDialog decodes the image on the IO dispatcher and
 * wraps it in a PhotoAnnotationState, which the drawing view, undo/redo buttons and text dialog
 * all act on. On save it exports that state and passes the result, with the caller's onSaved
 * callback, to saveEditedPhoto. While a save runs, a shared isSaving flag disables the editing
 * controls and blocks dismissal.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.graphics.Bitmap
import android.util.Log
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnelio.robot.cctv.ui.components.getDialogWindow
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource

@Composable
fun PhotoCaptureDialog(
    path: String?,
    onDismiss: (String) -> Unit,
    onSaved: suspend (oldPath: String, newPath: String) -> Unit,
) {
    // Path handed to the editor. While it is non-null the preview is hidden and PhotoEditDialog is
    // shown, and it returns to null only when the editor reports dismissal.
    var editPath by remember { mutableStateOf<String?>(null) }
    // Keyed on path, so each new photo restarts the displayed count at 5. The button then reads 5,
    // 4, 3, 2, 1 and finally 0 as the effect below decrements it once a second.
    var seconds by remember(path) { mutableIntStateOf(5) }
    // Lets the countdown call the latest onDismiss without restarting the effect whenever the
    // caller passes a new lambda.
    val dismissAction = rememberUpdatedState(onDismiss)

    // Counts down and dismisses the preview automatically
    LaunchedEffect(path) {
        // A null path means no preview is showing, so nothing counts down.
        if (path == null) return@LaunchedEffect
        // Five one-second steps take seconds from 5 to 0. The effect is restarted, and its pending
        // delay cancelled, only when path changes; setting editPath does not affect it.
        repeat(5) {
            delay(1_000L)
            seconds--
        }
        // After about five seconds the preview reports itself dismissed, using the same path it
        // was started for.
        dismissAction.value(path)
    }

    // The preview is suppressed once the editor has taken over the path.
    if (path != null && editPath == null) {
        // loadedBitmap stays null until decodeScaledBitmap finishes on the IO dispatcher, so until
        // then the card shows only the button. A new path restarts the load.
        val loadedBitmap by produceState<Bitmap?>(null, path) {
            value = withContext(Dispatchers.IO) { decodeScaledBitmap(path) }
        }
        // usePlatformDefaultWidth = false lets the content span the whole window, which the
        // full-size click-catching box below relies on.
        Dialog(
            onDismissRequest = { onDismiss(path) },
            properties =
                DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false,
                ),
        ) {
            LocalView.current.ForwardGamepadEvents()
            MeasureDialogImmersiveEffect()
            val window = getDialogWindow()
            // SideEffect runs after every successful recomposition, so the dim flag is cleared
            // again each time. If no window is found, nothing is cleared.
            SideEffect { window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) }

            // Paired with indication = null below, so a tap anywhere outside the card dismisses
            // the preview without a ripple.
            val dismissInteractions = remember { MutableInteractionSource() }
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = dismissInteractions,
                            indication = null,
                        ) {
                            onDismiss(path)
                        },
                contentAlignment = Alignment.BottomEnd,
            ) {
                // The no-op onClick makes the Surface consume taps, so touches on the card do not
                // fall through to the outer box and dismiss the preview. A 400dp width at 16:9
                // gives a 400 x 225 dp card, inset 20dp from the bottom-end corner.
                Surface(
                    onClick = {},
                    modifier =
                        Modifier
                            .padding(20.dp)
                            .width(400.dp)
                            .aspectRatio(16f / 9f),
                    shape = RoundedCornerShape(12.dp),
                    color = DarkBlueGrey,
                    border = BorderStroke(2.dp, TealGreen),
                ) {
                    Box(
                        contentAlignment = Alignment.Center,
                    ) {
                        // The decoded image is fitted inside the card with letterboxing, and the
                        // button is drawn over its centre.
                        loadedBitmap?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        // editPath is set before onDismiss is called, so the photo stays in this
                        // composable's own state. The editor therefore opens even though the
                        // caller has been told the preview is gone.
                        Button(
                            onClick = {
                                editPath = path
                                onDismiss(path)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = TealGreen.copy(alpha = 0.9f)),
                        ) {
                            Text(text = stringResource(R.string.photo_edit_countdown, seconds))
                        }
                    }
                }
            }
        }
    }

    // key(photoPath) discards the editor's remembered state, including the loaded bitmap and undo
    // history, whenever a different path is edited.
    editPath?.let { photoPath ->
        key(photoPath) {
            PhotoEditDialog(
                path = photoPath,
                onDismiss = { editPath = null },
                onSaved = onSaved,
            )
        }
    }
}

@Composable
private fun PhotoEditDialog(
    path: String,
    onDismiss: () -> Unit,
    onSaved: suspend (oldPath: String, newPath: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until decodeBitmap returns. It stays null if decoding yields nothing, in which case
    // isLoadFailed is set instead.
    val sourceBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoadFailed = remember { mutableStateOf(false) }
    // A fresh PhotoAnnotationState, with empty history, is created whenever the decoded bitmap
    // instance changes. It is null while no bitmap is loaded, which leaves undo, redo, export and
    // text placement without a target.
    val state =
        remember(sourceBitmap.value) {
            sourceBitmap.value?.let(::PhotoAnnotationState)
        }
    val selectedTool = remember { mutableStateOf(PhotoTool.PEN) }
    val selectedColor = remember { mutableStateOf(Color.Red) }
    // Set by the annotation view when the text tool is used. A non-null value opens the text entry
    // dialog for that offset.
    val pendingTextLocation = remember { mutableStateOf<Offset?>(null) }
    val pendingText = remember { mutableStateOf("") }
    // Save only raises this flag; the actual export waits for the user to choose between a new
    // copy and overwriting.
    val showOverwriteConfirmation = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    // Stays true until the next save attempt starts, so the error line remains visible after a
    // failure.
    val saveFailed = remember { mutableStateOf(false) }

    // Decodes the full image on the IO dispatcher. withContext returns to the effect's own
    // dispatcher, so both state writes happen after the decode, never on the IO thread.
    LaunchedEffect(path) {
        val bitmap = withContext(Dispatchers.IO) { decodeBitmap(path) }
        sourceBitmap.value = bitmap
        isLoadFailed.value = bitmap == null
    }

    // Looked up by the index of PhotoTool.entries, so this list must hold one label per entry, in
    // the enum's declaration order. A missing label would throw IndexOutOfBoundsException.
    val toolLabels =
        listOf(
            R.string.photo_edit_pen,
            R.string.photo_edit_ellipse,
            R.string.photo_edit_rectangle,
            R.string.photo_edit_arrow,
            R.string.photo_edit_text,
        )
    // Parallel to colorNames: the swatch at index i uses colors[i] and is announced by
    // colorNames[i], so both lists must keep the same length and order.
    val colors =
        listOf(
            Color.Red,
            Color.Yellow,
            Color.Green,
            Color.Cyan,
            Color.Blue,
            Color.White,
            Color.Black,
        )
    val colorNames =
        listOf(
            R.string.photo_edit_red,
            R.string.photo_edit_yellow,
            R.string.photo_edit_green,
            R.string.photo_edit_cyan,
            R.string.photo_edit_blue,
            R.string.photo_edit_white,
            R.string.photo_edit_black,
        )

    // While a save runs, back press and onDismissRequest do nothing. Outside taps never close the
    // editor, so a stray touch cannot throw away annotations.
    Dialog(
        onDismissRequest = { if (!isSaving.value) onDismiss() },
        properties =
            DialogProperties(
                dismissOnBackPress = !isSaving.value,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        LocalView.current.ForwardGamepadEvents()
        MeasureDialogImmersiveEffect()
        Surface(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            shape = RoundedCornerShape(20.dp),
            color = DarkBlueGrey,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.photo_edit_title),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    TextButton(onClick = onDismiss, enabled = !isSaving.value) {
                        Text(stringResource(R.string.photo_edit_cancel))
                    }
                    // Enabled only once the bitmap has loaded, and disabled while saving. It opens
                    // the choice dialog rather than saving directly.
                    Button(
                        onClick = { showOverwriteConfirmation.value = true },
                        enabled = sourceBitmap.value != null && !isSaving.value,
                        colors = ButtonDefaults.buttonColors(containerColor = TealGreen),
                    ) {
                        Text(stringResource(R.string.photo_edit_save))
                    }
                }

                // weight(1f) gives the canvas all the height left after the title row, the toolbar
                // and the optional error text.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // onTextRequested clears any previous draft before storing the location, so
                    // each text prompt starts empty.
                    state?.let { annotationState ->
                        PhotoAnnotationView(
                            state = annotationState,
                            tool = selectedTool.value,
                            ink = selectedColor.value,
                            enabled = !isSaving.value,
                            onTextRequested = {
                                pendingText.value = ""
                                pendingTextLocation.value = it
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The spinner shows while the first decode is still pending, or over the image
                    // while saving. After a failed load only the error text remains.
                    if ((sourceBitmap.value == null && !isLoadFailed.value) || isSaving.value) {
                        CircularProgressIndicator(color = TealGreen)
                    }
                    if (isLoadFailed.value) {
                        Text(
                            text = stringResource(R.string.photo_edit_load_error),
                            color = Color.White,
                        )
                    }
                }

                // The three rows share one Box. Tools align to the start and scroll horizontally,
                // undo/redo are centred, and colour swatches align to the end, so on a narrow
                // window they can overlap.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The index from forEachIndexed selects the matching label in toolLabels.
                        PhotoTool.entries.forEachIndexed { index, tool ->
                            FilterChip(
                                selected = selectedTool.value == tool,
                                onClick = { selectedTool.value = tool },
                                label = { Text(stringResource(toolLabels[index]), color = Color.White) },
                                enabled = !isSaving.value,
                                colors =
                                    FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = LightOlive,
                                    ),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                    ) {
                        // canUndo and canRedo come from the annotation state. While that state is
                        // null, both checks are false and the buttons stay disabled.
                        TextButton(
                            onClick = { state?.undo() },
                            enabled = state?.canUndo == true && !isSaving.value,
                        ) { Text(stringResource(R.string.photo_edit_undo)) }
                        TextButton(
                            onClick = { state?.redo() },
                            enabled = state?.canRedo == true && !isSaving.value,
                        ) { Text(stringResource(R.string.photo_edit_redo)) }
                    }
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = stringResource(R.string.photo_edit_color), color = Color.White)
                        // Each swatch is a 44dp circle. The selected one gets a 4dp LightOlive
                        // ring and the others a 1dp grey ring, comparing colours by value.
                        colors.forEachIndexed { index, color ->
                            val label = stringResource(colorNames[index])
                            // The swatch has no visible text, so its colour name is attached as
                            // the content description for accessibility services.
                            Box(
                                modifier =
                                    Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(color)
                                        .border(
                                            width = if (selectedColor.value == color) 4.dp else 1.dp,
                                            color = if (selectedColor.value == color) LightOlive else Color.Gray,
                                            shape = CircleShape,
                                        ).semantics { contentDescription = label }
                                        .clickable(enabled = !isSaving.value) { selectedColor.value = color },
                            )
                        }
                    }
                }
                // Cleared at the start of each save attempt and set only by a non-cancellation
                // failure.
                if (saveFailed.value) {
                    Text(
                        text = stringResource(R.string.photo_edit_save_error),
                        color = Color(0xFFFF8080),
                    )
                }
            }
        }

        // The confirm button saves a new copy (overwrite flag false) and the dismiss button
        // overwrites the original (true). Closing the dialog any other way saves nothing.
        if (showOverwriteConfirmation.value) {
            AlertDialog(
                onDismissRequest = { showOverwriteConfirmation.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        val annotatedState = state
                        val output = annotatedState?.export() ?: return@TextButton
                        showOverwriteConfirmation.value = false
                        isSaving.value = true
                        saveFailed.value = false
                        scope.launch {
                            // export() ran before launch, on the click handler's thread. If state
                            // was null, the click returned early without closing this dialog or
                            // setting isSaving.
                            try {
                                // NonCancellable lets the save finish even if the editor leaves
                                // composition and scope is cancelled midway. In that case
                                // withContext throws CancellationException on return, which skips
                                // the toast and onDismiss.
                                withContext(NonCancellable) {
                                    saveEditedPhoto(onSaved, path, context, false, output)
                                }
                                R.string.photo_edit_saved.toast()
                                onDismiss()
                            } catch (exception: CancellationException) {
                                // Rethrown so that a cancellation is neither logged nor shown as a
                                // failed save.
                                throw exception
                            } catch (exception: Exception) {
                                // Any other failure keeps the editor open with the error text, so
                                // the user can retry or cancel.
                                Log.e("PhotoEdit", "Saving edited photo failed", exception)
                                saveFailed.value = true
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // are re-enabled whatever the outcome.
                                isSaving.value = false
                            }
                        }
                    }) { Text(stringResource(R.string.photo_edit_save_new)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        val annotatedState = state
                        val output = annotatedState?.export() ?: return@TextButton
                        showOverwriteConfirmation.value = false
                        isSaving.value = true
                        saveFailed.value = false
                        scope.launch {
                            try {
                                withContext(NonCancellable) {
                                    // Same flow as saving a copy, but with the overwrite flag
                                    // true.
                                    saveEditedPhoto(onSaved, path, context, true, output)
                                }
                                R.string.photo_edit_saved.toast()
                                onDismiss()
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                Log.e("PhotoEdit", "Saving edited photo failed", exception)
                                saveFailed.value = true
                            } finally {
                                isSaving.value = false
                            }
                        }
                    }) { Text(stringResource(R.string.photo_edit_overwrite)) }
                },
                title = { Text(stringResource(R.string.photo_edit_save_title)) },
                text = { Text(stringResource(R.string.photo_edit_save_prompt)) },
                containerColor = DarkBlueGrey,
            )
        }

        // Cancel, an outside tap and Apply all clear the location, which closes this dialog. Apply
        // is enabled only for non-blank text, and it adds that text at the stored offset in the
        // colour selected at that moment. Any edit that would push the draft past 500 characters
        // is dropped whole, not truncated: pasting 5 characters into a 498-character draft leaves
        // the 498.
        pendingTextLocation.value?.let { textLocation ->
            AlertDialog(
                onDismissRequest = { pendingTextLocation.value = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            state?.addText(textLocation, pendingText.value, selectedColor.value)
                            pendingTextLocation.value = null
                        },
                        enabled = pendingText.value.isNotBlank(),
                    ) { Text(stringResource(R.string.photo_edit_apply)) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingTextLocation.value = null }) {
                        Text(stringResource(R.string.photo_edit_cancel))
                    }
                },
                title = { Text(stringResource(R.string.photo_edit_text)) },
                text = {
                    OutlinedTextField(
                        value = pendingText.value,
                        onValueChange = {
                            if (it.length <= 500) pendingText.value = it
                        },
                        label = { Text(stringResource(R.string.photo_edit_text)) },
                    )
                },
                containerColor = DarkBlueGrey,
            )
        }
    }
}


/**
 * A RowScope receiver matches the content slot of Button and TextButton. This lambda draws the
 * huifu_icon drawable with the fixed content description shown.
 */
private val icon: @Composable (RowScope.() -> Unit) = {
    Icon(painter = painterResource(R.drawable.huifu_icon), "huifu")
}

// Same icon mirrored horizontally
private val flippedIcon: @Composable (RowScope.() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.huifu_icon),
        contentDescription = "huifu",
        modifier = Modifier.scale(scaleX = -1f, scaleY = 1f)
    )
}

/**
 * Uses the button's default content colour.
 */
private val cancelText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_cancel))
}

/**
 * Same label as cancelText, but forced to white.
 */
private val cancelTextWhite: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_cancel), color = Color.White)
}

/**
 * Label for the editor's save button.
 */
private val saveButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_save))
}

/**
 * Label for saving the annotated image as a new copy.
 */
private val saveNewText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_save_new))
}

/**
 * Label for replacing the original file.
 */
private val overwriteText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_overwrite))
}


/**
 * Having no receiver, this lambda fits AlertDialog's title slot; its text is forced to white.
 */
private val saveTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_save_title), color = Color.White)
}

/**
 * Body text for the save-choice dialog, also in white.
 */
private val savePrompt: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_save_prompt), color = Color.White)
}

/**
 * Label for committing entered text onto the image.
 */
private val applyText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_apply))
}

/**
 * Title for the text entry dialog, in white.
 */
private val editText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_text), color = Color.White)
}

/**
 * Same string as editText, left in the default text colour.
 */
private val editTextPlain: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_text))
}
