/*
 * Renders a full-screen export dialog in which the user picks an external storage drive, browses
 * or creates folders on it, and copies a newline-separated list of files there while a progress
 * bar runs. UsbExportDialog connects a Koin-provided UsbExportViewModel to the stateless
 * UsbExportContent. It collects the model's state, turns the model's document-tree requests into
 * picker launches and hands the picked tree back, loads volumes once on entry, and cancels any
 * copy when it leaves composition. UsbExportContent draws only from UsbExportUiState and reports
 * each user action through callbacks, keeping just the create-folder flag locally. DriveChip,
 * FolderTile, DividerLine and CreateFolderDialog are the pieces it composes.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.screens.main.StorageInfo
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.MutedRedBrush
import java.io.File
import org.koin.compose.viewmodel.koinViewModel

/**
 * filesCsv is split on newlines, not commas. targetSubPath is passed on unchanged to both
 * loadVolumes and selectDrive, so the model receives the same sub-path on entry and on every drive
 * change.
 */
@Composable
fun UsbExportDialog(
    filesCsv: String,
    targetSubPath: String,
    model: UsbExportViewModel = koinViewModel(),
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val state by model.state.collectAsState()
    // Blank lines are dropped, so "a.mp4\n\nb.jpg\n" becomes ["a.mp4", "b.jpg"]. Keying remember
    // on filesCsv means the split runs again only when the string itself changes, not on every
    // recomposition.
    val files = remember(filesCsv) { filesCsv.split("\n").filter { it.isNotBlank() } }

    // The launcher has to be registered during composition, before the model can ask for it.
    // OpenDocumentTree hands back a null Uri when the user backs out of the picker, and that null
    // is forwarded to the model as is.
    val safLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? -> model.onSafTreeSelected(uri) }

    // This collector lives as long as the dialog stays composed, and each value the model emits
    // opens the system tree picker. Requests are only acted on while this effect is running.
    LaunchedEffect(Unit) {
        model.safRequest.collect { intent -> safLauncher.launch(intent) }
    }

    // Keyed on Unit, so volumes are loaded once each time the dialog enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { model.loadVolumes(context, targetSubPath) }

    // Leaving composition cancels the copy so that closing the dialog cannot leave a copy running
    // with no progress UI. This is called whether or not a copy is active.
    DisposableEffect(Unit) {
        onDispose { model.cancelCopy() }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Each lambda closes over targetSubPath and the model, so UsbExportContent needs neither
        // and can be driven by any UsbExportUiState.
        UsbExportContent(
            state = state,
            files = files,
            onDismiss = onDismiss,
            onSelectDrive = { model.selectDrive(it, targetSubPath) },
            onOpenFolder = { model.openFolder(it) },
            onGoPrevious = { model.goPrevious() },
            onCreateFolder = { model.createFolder(it) },
            onStartCopy = { s, done -> model.startCopy(s, done) },
            onCancelCopy = { model.cancelCopy() }
        )
    }
}

/**
 * Everything shown comes from state apart from the create-folder prompt. While state.copying is
 * true, the drive chips, Previous and Create folder are disabled or hidden, and Cancel and the
 * close icon switch to cancelling the copy.
 */
@Composable
fun UsbExportContent(
    state: UsbExportUiState,
    files: List<String>,
    onDismiss: () -> Unit,
    onSelectDrive: (StorageInfo) -> Unit,
    onOpenFolder: (String) -> Unit,
    onGoPrevious: () -> Unit,
    onCreateFolder: (String) -> Unit,
    onStartCopy: (List<String>, (Boolean) -> Unit) -> Unit,
    onCancelCopy: () -> Unit
) {
    // Kept in local UI state, so it resets whenever this composable leaves composition.
    var showCreateFolder by remember { mutableStateOf(false) }

    // Clipping before the background keeps children inside the 20 dp rounded corners.
    Box(
        modifier = Modifier
            .padding(top = 211.dp)
            .size(width = 1930.dp, height = 1100.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(MutedRedBrush, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.export_to_disk),
                    color = measureDialogTitleColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.width(20.dp))
                // A blank currentFolder means no drive has been chosen yet, so a prompt is shown
                // instead of a path.
                val annotated = if (state.currentFolder.isBlank()) {
                    AnnotatedString(stringResource(R.string.export_select_target))
                } else {
                    // Parent path in normal style, last segment highlighted
                    val parent = state.currentFolder.substringBeforeLast('/', "")
                    // Passing "" as the fallback leaves parent empty when there is no slash. For
                    // example, "/storage/usb1/Export" gives parent "/storage/usb1" and name
                    // "Export", shown as "/storage/usb1/" plus "Export" in yellow. For "/x",
                    // parent is "", so nothing is appended before the highlighted "x".
                    val name = state.currentFolder.substringAfterLast('/')
                    buildAnnotatedString {
                        if (parent.isNotEmpty()) append("$parent/")
                        // pushStyle returns the index that pop needs. The try/finally keeps the
                        // style stack balanced even if append throws.
                        val index = pushStyle(
                            SpanStyle(
                                color = Color.Yellow,
                                fontSize = 26.sp,
                            )
                        )
                        try {
                            append(name)
                        } finally {
                            pop(index)
                        }
                    }
                }
                // weight(1f) gives the path the width left after the title. The 80 dp end padding
                // equals the close icon's 20 dp end padding plus its 60 dp size, so long paths
                // ellipsize before reaching the icon.
                Text(
                    text = annotated,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 80.dp),
                    color = measureDialogValueColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(20.dp))

            DividerLine()

            // The fixed 70 dp height keeps the layout below from jumping between the empty message
            // and the chip row.
            Box(modifier = Modifier.fillMaxWidth().height(70.dp)) {
                if (state.drives.isEmpty()) {
                    Text(
                        text = stringResource(R.string.export_no_external_storage),
                        color = measureDialogSubtleTextColor,
                        fontSize = 20.sp,
                        modifier = Modifier.align(Alignment.CenterStart),
                    )
                } else {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Paths are used as lazy keys, and Compose rejects duplicate keys in a
                        // lazy list. A chip counts as selected only while currentFolder is exactly
                        // its path, so it loses the mark once the user opens a subfolder.
                        items(state.drives, key = { it.path }) { dp ->
                            DriveChip(
                                info = dp,
                                selected = dp.path == state.currentFolder,
                                enabled = !state.copying,
                                onClick = { onSelectDrive(dp) }
                            )
                        }
                    }
                }
            }

            if (state.copying) {
                // A zero total yields 0 instead of dividing by zero, and coerceIn clamps
                // overshoot. For example, done 3 of total 8 gives 0.375, shown as "37%" because
                // toInt truncates.
                val frac = if (state.progressTotal > 0)
                    (state.progressDone.toFloat() / state.progressTotal).coerceIn(0f, 1f) else 0f
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                        color = measurePointColor,
                        trackColor = measureDialogPanelColor
                    )
                    Text(
                        text = "${(frac * 100).toInt()}%  " + stringResource(R.string.export_in_progress),
                        color = measureDialogValueColor,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            } else {
                // When not copying, an 8 dp gap stands in for the progress block.
                Spacer(Modifier.height(8.dp))
            }

            DividerLine()

            // weight(1f) lets the folder area take all vertical space left between the two
            // dividers, so the button row stays at the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp)) {
                if (state.folders.isEmpty()) {
                    Text(
                        text = "—",
                        color = measureDialogSubtleTextColor,
                        fontSize = 22.sp,
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // The grid is fixed at six columns, and each FolderTile sets its own 150 by
                    // 170 dp size inside its cell.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(6),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Tapping a tile passes that folder's path to onOpenFolder. Keys come from
                        // paths here too.
                        items(state.folders, key = { it.path }) { fp ->
                            FolderTile(info = fp, onClick = { onOpenFolder(fp.path) })
                        }
                    }
                }
            }

            DividerLine()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous appears only when a folder is open, it is not the root, and no copy is
                // running. So it never shows at the drive root.
                if (state.currentFolder.isNotBlank() && state.currentFolder != state.rootFolder && !state.copying) {
                    MeasureDialogActionButton(
                        text = stringResource(R.string.export_previous),
                        modifier = Modifier.heightIn(min = 50.dp).widthIn(min = 160.dp),
                        onClick = onGoPrevious
                    )
                    Spacer(Modifier.width(16.dp))
                }
                // Hidden during a copy, so folders cannot be created mid-transfer. The button only
                // raises the local flag.
                if (!state.copying) {
                    MeasureDialogActionButton(
                        text = stringResource(R.string.export_create_folder),
                        modifier = Modifier.heightIn(min = 50.dp).widthIn(min = 200.dp),
                        onClick = { showCreateFolder = true }
                    )
                    Spacer(Modifier.width(16.dp))
                }
                // While a copy runs, taps are ignored. Otherwise the full file list is handed over
                // together with a completion callback that closes the dialog only when it reports
                // true. On false the dialog stays open.
                MeasureDialogActionButton(
                    text = stringResource(R.string.sure),
                    modifier = Modifier.heightIn(min = 50.dp).widthIn(min = 160.dp),
                    onClick = {
                        if (!state.copying) {
                            onStartCopy(files) { ok -> if (ok) onDismiss() }
                        }
                    }
                )
                Spacer(Modifier.width(16.dp))
                // One button serves two roles: it cancels the running copy, or closes the dialog
                // when idle.
                MeasureDialogActionButton(
                    text = stringResource(R.string.cancel),
                    modifier = Modifier.heightIn(min = 50.dp).widthIn(min = 160.dp),
                    onClick = {
                        if (state.copying) onCancelCopy() else onDismiss()
                    }
                )
            }
        }

        // Declared after the Column inside the same Box, so it draws on top at the top-end corner.
        // Its click follows the same cancel-or-dismiss rule as the Cancel button.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "close",
            tint = Color.White,
            modifier = Modifier
                .padding(top = 15.dp, end = 20.dp)
                .size(60.dp)
                .align(Alignment.TopEnd)
                .clickable { if (state.copying) onCancelCopy() else onDismiss() }
        )
    }

    // Composed outside the fixed-size Box as a separate AlertDialog. The flag is cleared before
    // onCreateFolder runs, and the name is passed exactly as typed, including empty or untrimmed
    // text.
    if (showCreateFolder) {
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name ->
                showCreateFolder = false
                onCreateFolder(name)
            }
        )
    }
}

/**
 * Draws a radio-style chip whose border and inner dot use measurePointColor when selected. When
 * enabled is false, clickable ignores taps, but the chip stays visible.
 */
@Composable
internal fun DriveChip(info: StorageInfo, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val border = if (selected) measurePointColor else Color.White.copy(alpha = 0.3f)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(measureDialogPanelColor)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(2.dp, if (selected) measurePointColor else Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(measurePointColor)
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = info.label,
            color = measureRingColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.width(8.dp))
        // When the name is blank, the last segment of the path is shown instead, so
        // "/storage/usb1" shows "usb1". The width is capped at 320 dp with an ellipsis so one long
        // name cannot crowd the row.
        Text(
            text = info.name.ifBlank { File(info.path).name },
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 320.dp)
        )
    }
}

/**
 * A fixed-size clickable tile. The image takes weight(1f), so the label sits below it, and the
 * whole tile forwards taps to onClick.
 */
@Composable
internal fun FolderTile(info: StorageInfo, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .size(width = 150.dp, height = 170.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(measureDialogPanelColor)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(painter = painterResource(R.drawable.icon_floder), contentDescription = "floder", modifier = Modifier.weight(1f))
        // Uses the same blank-name fallback to the path's last segment as DriveChip, centred on
        // one line with an ellipsis.
        Text(
            text = info.name.ifBlank { File(info.path).name },
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)
        )
    }
}

@Composable
private fun FolderGlyph(modifier: Modifier = Modifier, color: Color) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .width(40.dp)
                .height(12.dp)
                .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                .background(color)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(color)
        )
    }
}

/**
 * A 1 dp full-width rule in white at 18% alpha, separating the header, drives, folder grid and
 * buttons.
 */
@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.18f))
    )
}

/**
 * The name is held locally, and this dialog is only composed while the caller's flag is set. So
 * each opening starts from an empty field, and confirm passes the raw text without checking it.
 */
@Composable
private fun CreateFolderDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            MeasureDialogActionButton(
                text = stringResource(R.string.sure),
                modifier = Modifier.heightIn(min = 40.dp).widthIn(min = 120.dp),
                onClick = { onConfirm(name) }
            )
        },
        dismissButton = {
            MeasureDialogActionButton(
                text = stringResource(R.string.cancel),
                modifier = Modifier.heightIn(min = 40.dp).widthIn(min = 120.dp),
                onClick = onDismiss
            )
        },
        title = {
            Text(text = stringResource(R.string.export_create_folder))
        },
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The decoration box shows the placeholder only while the text is empty. It still
                // calls inner() every time, because skipping it would remove the editable field
                // itself.
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
                    cursorBrush = SolidColor(measurePointColor),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (name.isEmpty()) {
                            Text(
                                text = stringResource(R.string.export_enter_folder_name),
                                color = Color.White.copy(alpha = 0.45f),
                                fontSize = 18.sp
                            )
                        }
                        inner()
                    }
                )
            }
        },
        containerColor = measureDialogPanelColor
    )
}

@Preview(showSystemUi = true, name = "外出调测-USB导出对话框")
@Composable
fun UsbExportPreview() {
    PipeCrawlerTheme(darkTheme = false, dynamicColor = false) {
    }
}
