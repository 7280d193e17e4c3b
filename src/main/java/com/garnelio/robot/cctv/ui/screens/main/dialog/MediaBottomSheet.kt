/*
 * Media sheet driven by MediaSheetViewModel. On entering composition it starts a scan and forwards
 * every export request to onExportFile. It then shows one of three views chosen by
 * mediaState.displayType: 1 is a full-screen image pager, 2 is a full-screen video player, and any
 * other value is the browser with a folder list and a file grid. Both full-screen views return
 * through displayBack, the browser closes through onBack, and a delete confirmation overlays
 * whichever view is active whenever showTip is set.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.garnelio.robot.cctv.ui.components.TipDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.inspection.VideoPlayerItem
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DeepSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.MutedRedBrush
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen
import org.koin.compose.viewmodel.koinViewModel

/** One lazy grid cell per index. */
internal interface LazyGridItemsContent {
    /**
     * Implementations draw the cell at index from their own list; MediaBrowser calls it through
     * with(content) inside the grid.
     */
    @Composable
    fun LazyGridItemScope.Item(index: Int)
}

@Composable
fun MediaBottomSheet(
    model: MediaSheetViewModel = koinViewModel(),
    onExportFile: (List<String>) -> Unit,
    onBack: () -> Unit
) {
    val mediaState = model.mediaState
    // Both effects are keyed on Unit, so they run once per entry into composition; the collect
    // stays active until the sheet leaves composition.
    LaunchedEffect(Unit) { model.scanMedia() }
    LaunchedEffect(Unit) { model.exportRequest.collect { onExportFile(it) } }

    when (mediaState.displayType) {
        1 -> ImageDisplay(model, mediaState)
        // The video view catches its own drags through VideoDisplayDragHandler, installed once
        // because the key is Unit.
        2 -> Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit, VideoDisplayDragHandler)) {
            VideoPlayerItem(mediaState.videoPath) {}
            DisplayBack { model.displayBack() }
        }
        else -> MediaBrowser(model, mediaState, onBack)
    }

    // Confirming only calls deleteFile; hiding the tip afterwards is up to the view model.
    if (mediaState.showTip) {
        TipDialog(
            dialogSubTitle = stringResource(R.string.delete_these_files),
            onDismissRequest = { model.tipShow(false) },
            onConfirmation = { model.deleteFile() }
        )
    }
}

@Composable
private fun MediaBrowser(model: MediaSheetViewModel, mediaState: MediaState, onBack: () -> Unit) {
    // A tap anywhere outside the panel closes the sheet.
    Box(Modifier.fillMaxSize().clickable { onBack() }) {
        // The empty clickable inside the panel consumes taps, so a click inside the panel never
        // reaches the outer closing handler.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 70.dp)
                .size(width = 1930.dp, height = 1100.dp)
                .background(MutedRedBrush, RoundedCornerShape(20.dp))
                .clickable(onClick = {})
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SheetButton(stringResource(R.string.selection), mediaState.selected) { model.switchEditModel() }
                // The actions act on the checked files, so they show only in selection mode.
                if (mediaState.selected) {
                    // The index passed to switchAction follows this list's order, so reordering
                    // the buttons changes which action each one applies.
                    listOf(R.string.all_in, R.string.Reverse, R.string.Delete, R.string.Export).forEachIndexed { i, res ->
                        SheetButton(stringResource(res), false) {
                            model.switchAction(i)
                            model.applyAction()
                        }
                    }
                }
                Box(Modifier.weight(1f))
                Icon(
                    Icons.Default.Close, "close", tint = Color.White,
                    modifier = Modifier.size(60.dp).clickable { onBack() }
                )
            }
            Row(Modifier.fillMaxSize().padding(top = 20.dp)) {
                // Copies of the view model lists are taken on each recomposition, so the lazy
                // items index a stable snapshot.
                val dirs = model.mediaListState.toList()
                LazyColumn(
                    modifier = Modifier.width(360.dp).fillMaxHeight()
                        .nestedScroll(MediaInfoListNestedScrollConnection()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(dirs.size) { index ->
                        MediaInfoListItem(dirs, mediaState) { model.selectDir(it.first to it.second.toMutableList()) }(this, index)
                    }
                }
                val files = model.fileStateList.toList()
                val content = MediaInfoItemContent(files, mediaState, model::toggleCheck, model::displayImageClick)
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(320.dp),
                    modifier = Modifier.padding(start = 20.dp).fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    items(files.size) { index -> with(content) { Item(index) } }
                }
            }
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun ImageDisplay(model: MediaSheetViewModel, mediaState: MediaState) {
    // The pager shows only entries whose type is false, so currPageIndex and the pages count
    // within this filtered list, not fileStateList.
    val images = model.fileStateList.filter { !it.type }
    val pagerState = rememberPagerState(initialPage = mediaState.currPageIndex, pageCount = { images.size })
    // snapshotFlow emits the current page first, so the initial page is reported too, followed by
    // every swipe.
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.currentPage }.collect { model.selectPageIndex(it) } }
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit, ImageDisplayDragHandler)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            GlideImage(
                model = images[page].path,
                contentDescription = images[page].name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        DisplayBack { model.displayBack() }
    }
}

@Composable
private fun DisplayBack(onBack: () -> Unit) {
    Icon(
        Icons.Default.ArrowBack, "back", tint = Color.White,
        modifier = Modifier.padding(30.dp).size(100.dp).clickable { onBack() }
    )
}

@Composable
private fun SheetButton(text: String, active: Boolean, onClick: () -> Unit) {
    // The active state only changes the background colour; the click is handled the same either
    // way.
    Box(
        modifier = Modifier
            .padding(end = 15.dp)
            .height(70.dp)
            .background(if (active) TealGreen else DeepSlateGrey, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 30.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 26.sp)
    }
}
