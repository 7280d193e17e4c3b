/*
 * Builds an inspection browser screen in Compose: a sidebar on the left lists inspections grouped
 * under date labels, and a panel on the right switches with animation between a creation form, a
 * SewerAI view and a detail view of the selected inspection. Data flows one way, from
 * InspectionViewModel flows collected with collectAsStateWithLifecycle and from model.viewState
 * into the composables. User actions flow back as calls on the model, such as selectInspection,
 * expandEvent, toggleSortOrder, makeActive and showDeleteDialog. DetailContent takes plain values
 * and callbacks rather than the model, which lets the preview render it with a sample entity built
 * in memory.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.inspection

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.SearchBar
import com.garnelio.robot.cctv.ui.components.TipDialog
import com.garnelio.robot.cctv.ui.components.VerticalScrollbar
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import com.garnelio.robot.pipecrawler.ui.theme.PreBlueGrey

/**
 * Top-level screen that lays the sidebar and the 1100dp page area side by side in one Row and
 * overlays the delete confirmation dialog when the view state asks for it.
 */
@Composable
fun SubsInspectionDetailScreen(
    model: InspectionViewModel,
    modifier: Modifier = Modifier,
    onCallBack: (() -> Unit)? = null
) {

    // Collection pauses while the lifecycle is below STARTED. Reading data.value below makes this
    // screen recompose on each new grouped list.
    val data = model.groupedInspections.collectAsStateWithLifecycle()

    Row(
        modifier = modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
    ) {

        // The sidebar gets the already-grouped list of date label to inspections; it does no
        // grouping or sorting of its own.
        LeftSidebar(
            model = model,
            data = data.value
        )

        // The slide direction comes from comparing InspectionPage ordinals, so a move to a later
        // page slides left and a move back slides right. For example, going from ordinal 0 to
        // ordinal 2 uses SlideDirection.Left for both the incoming and the outgoing content, and
        // both legs last 250 ms.
        AnimatedContent(
            targetState = model.viewState.page,
            modifier = Modifier
                .width(1100.dp)
                .fillMaxHeight(),
            transitionSpec = {
                val direction = if (targetState.ordinal > initialState.ordinal) AnimatedContentTransitionScope.SlideDirection.Left else AnimatedContentTransitionScope.SlideDirection.Right
                slideIntoContainer(direction, tween(250)) + fadeIn(tween(250)) togetherWith
                        slideOutOfContainer(direction, tween(250)) + fadeOut(tween(250))
            },
            label = "InspectionTransition"
        ) { showDetail ->
            when (showDetail) {
                // The form is anchored to the bottom centre of the full page area rather than its
                // top.
                InspectionPage.CREATE -> {
                    Box(
                        Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter
                    ) {
                        InspectionForm(model = model)
                    }
                }

                // The SewerAI page receives the same model, so its state is shared with the other
                // pages.
                InspectionPage.SEWERAI -> SewerAIComponent(model = model)

                else -> {
                    // Every page other than CREATE and SEWERAI falls through to the detail view.
                    // Its create-new button calls model.switchPage, the only navigation this
                    // screen starts itself.
                    DetailComponent(
                        modifier = Modifier.fillMaxSize(), model = model, onCallBack = {
                            model.switchPage()
                        })
                }
            }
        }


        // The dialog is composed only while the flag is set. Dismissing clears the flag through
        // showDeleteDialog(false), and confirming hands the deletion of the selected inspection to
        // the model.
        if (model.viewState.showDeleteDialog) {
            TipDialog(
                dialogSubTitle = stringResource(R.string.whether_delete_inspection),
                onDismissRequest = {
                    model.showDeleteDialog(false)
                },
                onConfirmation = {
                    model.deleteSelectInspection()
                })
        }
    }
}

/**
 * Adapter between the view model and the stateless DetailContent: it collects the selected
 * inspection with its media and turns each callback into one model call.
 */
@Composable
fun DetailComponent(
    modifier: Modifier = Modifier,
    model: InspectionViewModel,
    onCallBack: (() -> Unit)?
) {

    // A null value means no inspection is selected; DetailContent then shows an empty card but
    // keeps its buttons.
    val media = model.selectedWithMedia.collectAsStateWithLifecycle()

    DetailContent(
        modifier = modifier,
        selectedWithMedia = media.value,
        onCreateNew = {
            onCallBack?.invoke()
        },
        onMediaClick = {
            model.mediaPlaySwitch(it)
        },
        onMakeActive = {
            model.makeActive()
        },
        onEditHeader = {
            model.editInspection()
        },
        onUpload = {
             model.authenticateWithAPI()
        },
        onDelete = {
            model.showDeleteDialog(true)
        }
    )
}

/**
 * Stateless detail layout. It has a create button at the top right, a fixed-height card with the
 * scrollable header fields and thumbnail grid, and a row of four action buttons. All behaviour
 * comes from the callbacks passed in.
 */
@Composable
fun DetailContent(
    modifier: Modifier = Modifier,
    selectedWithMedia: InspectionWithMedia?,
    onCreateNew: () -> Unit,
    onMediaClick: (Pair<InspectionWithMedia, Int>) -> Unit,
    onMakeActive: () -> Unit,
    onEditHeader: () -> Unit,
    onUpload: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // The boolean is passed by position between text and onClick, so named arguments cannot be
        // used after it here.
        ActionButton(
            modifier = Modifier
                .padding(top = 12.dp)
                .widthIn(min = 190.dp)
                .align(Alignment.End)
                .height(45.dp),
            text = stringResource(R.string.create_new_inspection),
            false,
            onClick = {
                onCreateNew()
            }
        )

        // The outer card has a fixed 840dp height, and the inner column takes the space left after
        // padding through weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(840.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(DarkSlateGrey)
                .padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {

            // The weight gives the scroll container a bounded height, which verticalScroll needs.
            // clip and background come before verticalScroll so the rounded backdrop stays still
            // while the content scrolls. The padding after it is applied inside the scrolled
            // content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(BlueGrey)
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Every field and thumbnail below sits inside this let. With no selection the
                // scroll area is empty, while the action buttons below still render.
                selectedWithMedia?.let {

                    // The string resources below format each value into a localized label.
                    val inspection = it.inspection
                    Text(
                        stringResource(R.string.location_val, inspection.location),
                        color = Color.White,
                        fontSize = 24.sp
                    )

                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = DarkSlateGrey
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The header weights 1.2, 1 and 1 with 10dp spacers match the three detail
                        // columns below, so the date, surveyor and certificate texts line up with
                        // those columns.
                        Text(
                            stringResource(R.string.inspection_date_val, inspection.creatTime),
                            modifier = Modifier.weight(1.2f),
                            color = Color.White,
                            fontSize = 24.sp
                        )

                        Spacer(modifier = Modifier.width(10.dp))

                        Text(
                            stringResource(R.string.surveyed_by_val, inspection.surveyedBy),
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 24.sp
                        )

                        Spacer(modifier = Modifier.width(10.dp))

                        Text(
                            stringResource(R.string.cert_no_val, inspection.certification),
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 24.sp
                        )
                    }

                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = DarkSlateGrey
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                        // The first detail column holds the location and survey data; its 1.2
                        // weight matches the date text above.
                        Column(
                            modifier = Modifier.weight(1.2f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            DetailText(
                                stringResource(R.string.city_val, inspection.city)
                            )

                            DetailText(
                                stringResource(R.string.upstream_manhole_val, inspection.upstreamMh)
                            )

                            DetailText(
                                stringResource(R.string.downstream_manhole_val, inspection.downstreamMh)
                            )

                            DetailText(
                                stringResource(R.string.survey_direction_val, inspection.surveyDirLabel)
                            )

                            DetailText(
                                stringResource(R.string.survey_reason_val, inspection.surveyReasonLabel)
                            )

                            DetailText(
                                stringResource(R.string.work_order_no_val, inspection.workOrder)
                            )
                        }

                        Spacer(modifier = Modifier.width(10.dp))

                        // The second column holds the pipe measurements and pressure value.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.Start
                        ) {

                            DetailText(
                                stringResource(R.string.pipe_use_val, inspection.pipeUseLabel)
                            )

                            DetailText(
                                stringResource(R.string.pipe_shape_val, inspection.pipeShapeLabel)
                            )

                            DetailText(
                                stringResource(R.string.pipe_material_val, inspection.pipeMaterialLabel)
                            )

                            DetailText(
                                stringResource(R.string.pipe_diameter_val, inspection.pipeDia)
                            )

                            DetailText(
                                stringResource(R.string.pipe_width_val, inspection.pipeWidth)
                            )

                            DetailText(
                                stringResource(R.string.pipe_height_val, inspection.pipeHeight)
                            )

                            DetailText(
                                stringResource(R.string.pipe_length_val, inspection.pipeLength)
                            )

                            DetailText(
                                stringResource(R.string.pressure_value_val, inspection.pressureValue)
                            )
                        }

                        Spacer(modifier = Modifier.width(10.dp))

                        // The third column holds the site condition labels and the notes.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.Start
                        ) {

                            DetailText(
                                stringResource(R.string.flow_control_val, inspection.flowControlLabel)
                            )

                            DetailText(
                                stringResource(R.string.pre_cleaning_val, inspection.preCleaningLabel)
                            )

                            DetailText(
                                stringResource(R.string.weather_val, inspection.weatherLabel)
                            )

                            DetailText(
                                stringResource(R.string.pipe_lining_val, inspection.pipeReliningLabel)
                            )

                            // The notes label is loaded without a format argument and the raw
                            // notes text is joined to its end.
                            DetailText(
                                stringResource(R.string.notes_val) + inspection.notes
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    //缩略图
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {

                        // Media items are laid out three per row. The flat index rowIndex * 3 +
                        // index recovers the item's position in mediaList. With five items the
                        // rows are [0,1,2] and [3,4], and the second thumbnail of row 1 reports 1
                        // * 3 + 1 = 4. Inside the click lambda, it refers to the
                        // InspectionWithMedia from the enclosing let, because the inner loops name
                        // their own parameters.
                        it.mediaList.chunked(3).forEachIndexed { rowIndex, rowMedia ->

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each thumbnail's Box takes an equal weight so every cell is one
                                // third of the row width.
                                rowMedia.forEachIndexed { index, media ->
                                    Box(
                                        modifier = Modifier.weight(1f),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        VideoThumbnail(
                                            media = media,
                                            clickCallback = { onMediaClick(Pair(it, rowIndex * 3 + index)) }
                                        )
                                    }
                                }
                                // The last row gets weighted spacers for its missing cells, so a
                                // row with 2 items gets 1 spacer and its thumbnails stay one third
                                // wide instead of stretching.
                                repeat(3 - rowMedia.size) {
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }


        // The action buttons sit below the card in a separate row, outside the scroll area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The label depends on the selection's isActive flag. With no selection or an inactive
            // one it shows make_active, but the same onMakeActive callback runs in both cases.
            ActionButton(
                modifier = Modifier
                    .widthIn(min = 190.dp)
                    .height(45.dp),
                text = stringResource(if (selectedWithMedia?.inspection?.isActive == true) R.string.close_inspection else R.string.make_active),
                false,
                onClick = {
                    onMakeActive()
                }
            )

            ActionButton(
                modifier = Modifier
                    .widthIn(min = 190.dp)
                    .height(45.dp),
                text = stringResource(R.string.edit_header_data),
                false,
                onClick = {
                    onEditHeader()
                }
            )

            // The upload button only forwards to onUpload; DetailComponent maps that to
            // model.authenticateWithAPI.
            ActionButton(
                modifier = Modifier
                    .widthIn(min = 190.dp)
                    .height(45.dp),
                text = stringResource(R.string.upload_to_sewer_ai),
                false,
                onClick = {
                    onUpload()
                }
            )

            // Deleting only asks for confirmation here; the actual delete runs from the dialog in
            // SubsInspectionDetailScreen.
            ActionButton(
                modifier = Modifier
                    .widthIn(min = 190.dp)
                    .height(45.dp),
                text = stringResource(R.string.delete_inspection),
                false,
                onClick = {
                    onDelete()
                }
            )
        }
    }
}


/**
 * Preview that renders DetailContent from one in-memory InspectionEntity, with no view model and
 * no-op callbacks.
 */
@Preview
@Composable
fun PreviewDetailContent() {

    val inspectionId = 1L
    // The current time fills the entity's date field, so the date text can differ from one preview
    // render to the next.
    val now = System.currentTimeMillis()

    // Only some fields are set by name; the other properties take the entity's own default values.
    val inspection = InspectionEntity(
        id = inspectionId,
        surveyedBy = "John Doe",
        certification = "CERT123",
        location = "LOC001",
        date = now,
        notes = "Everything looks good.",
        upstreamMh = "MH001",
        downstreamMh = "MH002",
        surveyDir = "Downstream",
        surveyReason = "Maintenance",
        workOrder = "WO987",

        pipeUse = "Sewer",
        pipeShape = "Circular",
        pipeMaterial = "Concrete",
        pipeDia = "300",
        pipeLength = "50"
    )

    // An empty media list leaves the thumbnail grid empty, so the preview loads no images.
    val mediaList = emptyList<com.garnelio.robot.cctv.data.local.entity.MediaEntity>()
    val media = InspectionWithMedia(inspection, mediaList)

    DetailContent(
        selectedWithMedia = media,
        onCreateNew = {},
        onMediaClick = {},
        onMakeActive = {},
        onEditHeader = {},
        onUpload = {},
        onDelete = {}
    )
}

/**
 * Sidebar with a scrollbar strip on the left and a 480dp column on the right, spread apart by
 * SpaceBetween. The column holds the sort spinner, the grouped inspection list and the search bar.
 */
@Composable
fun LeftSidebar(
    model: InspectionViewModel,
    data: List<Pair<String, List<InspectionEntity>>>
) {
    Row(
        modifier = Modifier
            .width(510.29.dp)
            .fillMaxHeight(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {

        // One list state is shared by the scrollbar and the LazyColumn, which lets the scrollbar
        // track and reflect the list's scroll position.
        val state = rememberLazyListState()

        VerticalScrollbar(
            state,
            Modifier
                .size(16.dp, 766.dp)
                .align(Alignment.CenterVertically)
        )

        Column(
            modifier = Modifier
                .width(480.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Option 0 of the sortByDate array stands for descending. A true isDescSort selects
            // index 0, and picking an option calls toggleSortOrder(index == 0), so choosing index
            // 1 passes false.
            val sorted = model.isDescSort.collectAsStateWithLifecycle()

            CustomSpinner(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                label = "",
                0.dp,
                selectedIndex = if (sorted.value) 0 else 1,
                options = stringArrayResource(R.array.sortByDate).toList(),
                contentColor = BlueGrey,
                popupWidth = 200.dp,
                onOptionSelected = { index, _ ->
                    model.toggleSortOrder(index == 0)
                }
            )

            Spacer(Modifier.height(20.dp))

            // The list takes the height left between the spinner and the search bar.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = state,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each date group adds up to two lazy items: a header keyed by the label and a
                // location block keyed by the label plus "_locations". Labels must therefore be
                // distinct across data, since LazyColumn rejects duplicate keys.
                data.forEach { item ->

                    val isExpanded = model.expandedDates.contains(item.first)

                    // isExpanded is read from model.expandedDates during composition and passed to
                    // expandEvent, so the model receives the state the user saw before the click.
                    item(key = item.first) {
                        DateRow(
                            label = item.first,
                            isExpanded = isExpanded,
                            onClick = {
                                model.expandEvent(item, isExpanded)
                            }
                        )
                    }

                    // Groups with no inspections get only a header, and no location item is added
                    // to the list.
                    if (item.second.isNotEmpty()) {

                        item(key = "${item.first}_locations") {

                            // The location item stays in the list while collapsed, and
                            // AnimatedVisibility shrinks it to nothing. Toggling a group therefore
                            // animates the height instead of adding or removing a lazy item.
                            AnimatedVisibility(
                                visible = isExpanded,
                                enter = expandVertically(),
                                exit = shrinkVertically()
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {

                                    // A row counts as selected when its id equals the view state's
                                    // selected inspection id. With no selection, the safe call
                                    // gives null and no row is highlighted.
                                    item.second.forEach { inspection ->

                                        LocationRow(
                                            label = inspection.location,
                                            selected = inspection.id == model.viewState.selectedInspection?.id,
                                            isActive = inspection.isActive,
                                            onClick = {
                                                model.selectInspection(inspection)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Each query from the search bar is passed straight to onSearchQueryChange.
            SearchBar(
                onSearchCallback = {
                    model.onSearchQueryChange(it)
                }
            )
        }
    }
}

/**
 * One inspection row in the sidebar, indented 55dp under its date header. softWrap is false, so a
 * long location label stays on one line.
 */
@Composable
fun LocationRow(
    label: String,
    selected: Boolean = false,
    isActive: Boolean = false,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the colour and the ripple keep the
    // rounded corners. clickable comes before the horizontal padding, so the padding area responds
    // to taps as well.
    Box(
        modifier = Modifier
            .padding(start = 55.dp)
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(60.dp)
            .background(
                when {
                    // Colour is decided by selection first. An active inspection that is not
                    // selected gets the same colour as any unselected row, and DustyRose appears
                    // only when the row is both selected and active.
                    selected && isActive -> DustyRose
                    selected -> PreBlueGrey
                    else -> BlueGrey
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(label, fontSize = 24.sp, color = Charcoal, softWrap = false)
    }
}

/**
 * Shared style for the header detail lines: white 24sp text, matching the other texts in the card.
 */
@Composable
fun DetailText(text: String) {
    Text(
        text = text,
        fontSize = 24.sp,
        color = Color.White
    )
}

/**
 * A 180dp thumbnail cell that loads media.path through Glide and fills the cell width. The black
 * background shows behind the image while it loads or where it does not cover the cell.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun VideoThumbnail(media: MediaEntity, clickCallback: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black)
            .clickable(onClick = clickCallback),
        contentAlignment = Alignment.TopStart
    ) {
        // Box draws its children in order, so the image is drawn first and the play icon for
        // videos is drawn on top of it.
        GlideImage(
            model = media.path,
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )

        // Only media of type VIDEO get the centred play icon; every other type shows the plain
        // image.
        if (media.type == MediaType.VIDEO) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.Center),
                tint = Color.White
            )
        }
    }
}
