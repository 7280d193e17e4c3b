/*
 * Builds a dark-themed settings table, built with Jetpack Compose, where each row is a watermark
 * display field with a label, an optional parameter control, an on/off switch and optional
 * horizontal and vertical position dropdowns. DisplayFieldSettingsScreen builds a fixed list of
 * DisplayFieldState values and draws a header, then one DisplayFieldRow per entry with dividers
 * between rows. Each row copies the enabled flag and the positions from its state into remembered
 * local state, updates that copy on user input, and then forwards the new value to the caller's
 * callback. The small helpers (toggle, dropdown, text input, position pair) keep no state about
 * the field and report changes only through their lambdas.
 */
package com.example.camerasettings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnelio.robot.cctv.ui.screens.main.dialog.watermarkLabelRes
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal

// ── Colors matching the design ─────────────────────────────────────
private val BgDark        = Color(0xFF2B2D30)
/**
 * BgRow and BgRowAlt are the two row backgrounds that DisplayFieldRow alternates between by list
 * index, giving striped rows on top of BgDark.
 */
private val BgRow         = Color(0xFF3C3F41)
private val BgRowAlt      = Color(0xFF353739)
private val BgInput       = Color(0xFF4A4D50)
/**
 * BgDropdown, BgInput and DividerColor hold the same ARGB value, so inputs and dropdowns blend
 * with their own borders and differ only in shape and content.
 */
private val BgDropdown    = Color(0xFF4A4D50)
private val TextPrimary   = Color(0xFFCFD1D4)
private val TextHint      = Color(0xFF8B8D8F)
private val AccentBlue    = Color(0xFF4A9EFF)
private val DividerColor  = Color(0xFF4A4D50)

/* ── Column Header ── */
@Composable
fun ColumnHeader() {
    // The column sizing here (weights 1 and 1.2, a fixed 60.dp, then weight 0.9) matches
    // DisplayFieldRow one for one, so header titles line up over row cells; change both together
    // or the columns drift apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgDark)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.display_field),
            color = TextHint,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = stringResource(R.string.parameters),
            color = TextHint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1.2f)
        )
        // Fixed at 60.dp rather than weighted, to match the Box that wraps each row's toggle.
        Text(
            text = stringResource(R.string.on_off),
            color = TextHint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(60.dp)
        )
        Text(
            text = "position",
            color = TextHint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(0.9f)
        )
    }
}

/* ── Dark Toggle Switch ── */
@Composable
fun DarkToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Holds no state of its own; it shows whatever checked the caller passes, so the caller must
    // store the new value from onCheckedChange or the switch snaps back.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.height(28.dp),
        colors = SwitchDefaults.colors(
            checkedThumbColor = Charcoal,
            checkedTrackColor = Color(0xFF67CCC8),
            checkedBorderColor = Color.Black,
            uncheckedThumbColor = Charcoal,
            uncheckedTrackColor = Color(0xFF68727A),
            uncheckedBorderColor = Color.Black
        )
    )
}

/* ── Dropdown Selector ── */
@Composable
fun DropdownSelector(
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    width: Int = 72
) {
    // Only tracks whether the menu is open; the selected text always comes from the caller's
    // value, so a selection shows up only after the caller passes the new value back.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        // Clicking anywhere on this box sets expanded, and the width parameter is in dp units (for
        // example 68 gives a 68.dp box).
        Row(
            modifier = Modifier
                .width(width.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(BgDropdown)
                .border(1.dp, DividerColor, RoundedCornerShape(4.dp))
                .clickable { expanded = true }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = value,
                color = TextPrimary,
                fontSize = 12.sp
            )
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = TextHint,
                modifier = Modifier.size(16.dp)
            )
        }
        // Placed in the same Box as the trigger Row, so the menu opens anchored to it; a tap
        // outside or back press closes it through onDismissRequest without calling onSelect.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(BgDropdown)
        ) {
            // Each item calls onSelect before closing, and picking the option already shown still
            // calls onSelect with the same string.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, color = TextPrimary, fontSize = 12.sp) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

/* ── Text Input Field ── */
@Composable
fun TextInputField(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded from value on first composition only, since remember has no key; after that the field
    // shows its own copy, and a later change to value from the caller does not replace typed text.
    var text by remember { mutableStateOf(value) }

    // Each keystroke updates the local copy first, so the field redraws at once, then reports the
    // new string to the caller.
    BasicTextField(
        value = text,
        onValueChange = {
            text = it
            onValueChange(it)
        },
        textStyle = TextStyle(color = TextPrimary, fontSize = 12.sp),
        singleLine = true,
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(BgInput)
            .border(1.dp, DividerColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        decorationBox = { innerTextField ->
            if (text.isEmpty()) {
                // Hint is drawn only while the local text is empty, for example after the user
                // deletes every character.
                Text(text = hint, color = TextHint, fontSize = 12.sp)
            }
            innerTextField()
        }
    )
}

/* ── Position Controls (side-by-side dropdowns) ── */
@Composable
fun PositionControls(
    hPos: String,
    vPos: String,
    onHChange: (String) -> Unit,
    onVChange: (String) -> Unit
) {
    // Top alignment keeps both dropdowns level even though each Box may size itself from its own
    // menu anchor.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Horizontal options are fixed to left, right and center; a value passed in hPos outside
        // this list is still shown as text but cannot be chosen again once changed.
        DropdownSelector(
            value = hPos,
            options = listOf("left", "right", "center"),
            onSelect = onHChange,
            width = 68
        )
        DropdownSelector(
            value = vPos,
            options = listOf("top", "bottom", "center"),
            onSelect = onVChange,
            width = 68
        )
    }
}

/* ── Display Field Row ── */
@Composable
fun DisplayFieldRow(
    state: DisplayFieldState,
    onToggle: (Boolean) -> Unit,
    onHPosChange: (String) -> Unit,
    onVPosChange: (String) -> Unit,
    isEven: Boolean,
    onParamChange: (String) -> Unit = {}
) {
    // These three values are read from state only when the row first enters composition; since
    // rows are emitted by list position, the remembered values stay with the slot, not with a
    // particular DisplayFieldState, if the list changes.
    var enabled  by remember { mutableStateOf(state.enabled) }
    var positionH by remember { mutableStateOf(state.positionH) }
    var positionV by remember { mutableStateOf(state.positionV) }

    // isEven comes from the row index, so index 0 gets BgRow, index 1 BgRowAlt, and so on.
    val rowBg = if (isEven) BgRow else BgRowAlt

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Column 1: Display field label
        Text(
            text      = state.label,
            color     = TextPrimary,
            fontSize  = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier  = Modifier.weight(1f)
        )

        // Column 2: Parameters (logo selector / text field / label / none)
        Box(
            modifier = Modifier.weight(1.2f),
            contentAlignment = Alignment.Center
        ) {
            // The first true branch wins: a logo selector hides any parameter field or extra label
            // on the same state, a parameter field hides the extra label, and with none of them
            // the weighted Box stays empty but still holds its width.
            when {
                state.hasLogoSelector -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .width(110.dp)
                                .height(30.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(BgInput)
                                .border(1.dp, DividerColor, RoundedCornerShape(4.dp))
                                .padding(horizontal = 8.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = stringResource(R.string.none_selected),
                                color = TextHint,
                                fontSize = 11.sp
                            )
                        }
                        Box(
                            modifier = Modifier
                                .height(30.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFF555759))
                                .border(1.dp, DividerColor, RoundedCornerShape(4.dp))
                                .clickable { }
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.select_new),
                                color = TextPrimary,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // parameterText only seeds the input; because TextInputField remembers its own
                // copy, updating parameterText later does not change what is shown.
                state.hasParameter -> {
                    TextInputField(
                        value = state.parameterText,
                        hint = state.parameterHint,
                        onValueChange = onParamChange,
                        modifier = Modifier.fillMaxWidth(0.9f)
                    )
                }

                // A label is shown only when it is not empty, so a blank extraLabel falls through
                // to an empty cell.
                state.extraLabel.isNotEmpty() -> {
                    Text(
                        text = state.extraLabel,
                        color = TextHint,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // Column 3: On/Off toggle (fixed width for alignment)
        Box(
            modifier = Modifier.width(60.dp),
            contentAlignment = Alignment.Center
        ) {
            // The local enabled flag is set before onToggle runs, so the switch moves even if the
            // callback ignores the change.
            DarkToggle(checked = enabled) { newState ->
                enabled = newState
                onToggle(newState)
            }
        }

        // Column 4: Position controls (dropdowns)
        Box(
            modifier = Modifier.weight(0.9f),
            contentAlignment = Alignment.CenterEnd
        ) {
            // When position controls are off, the Box still takes weight 0.9, so the toggle column
            // stays in the same place as in rows that have dropdowns.
            if (state.hasPositionControls) {
                PositionControls(
                    hPos = positionH,
                    vPos = positionV,
                    onHChange = { newH ->
                        positionH = newH
                        onHPosChange(newH)
                    },
                    onVChange = { newV ->
                        positionV = newV
                        onVPosChange(newV)
                    }
                )
            }
        }
    }
}

/**
 * Not remembered, so the fields list and its stringResource lookups are rebuilt on every
 * recomposition; rows keep their own remembered copies, so a rebuild does not reset toggles or
 * positions.
 */
@Composable
fun DisplayFieldSettingsScreen() {
    // The two custom rows pass true positionally, which Kotlin allows after named arguments only
    // because it sits in its own slot, the constructor's second parameter; moving that argument or
    // reordering the constructor changes its meaning.
    val fields = listOf(
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("logo")),
            hasLogoSelector        = true,
            hasPositionControls    = true,
            positionH      = "left",
            positionV      = "top"
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("custom1")),
            true,
            parameterHint  = stringResource(R.string.watermark_enter_custom_text),
            hasPositionControls    = true,
            positionH      = "left",
            positionV      = "bottom"
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("custom2")),
            true,
            parameterHint  = stringResource(R.string.watermark_enter_custom_text),
            hasPositionControls    = false   // no position selectors for this row
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("inspection")),
            hasPositionControls    = true,
            positionH      = "left",
            positionV      = "bottom"
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("date")),
            hasPositionControls    = true,
            positionH      = "right",
            positionV      = "bottom"
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("distance")),
            extraLabel     = stringResource(R.string.display_both_distances),
            hasPositionControls    = true,
            positionH      = "right",
            positionV      = "top"
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("speed")),
            hasPositionControls    = false
        ),
        DisplayFieldState(
            label         = stringResource(watermarkLabelRes("pan_tilt_angles")),
            hasPositionControls    = true,
            positionH      = "right",
            positionV      = "top"
        ),
    )
    // verticalScroll lets the full list scroll when the eight rows plus header are taller than the
    // screen; fillMaxSize makes the dark background cover the whole area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .verticalScroll(rememberScrollState())
    ) {
        ColumnHeader()
        // A 1.dp divider separates the header from the rows, thicker than the 0.5.dp dividers
        // between rows.
        HorizontalDivider(thickness = 1.dp, color = DividerColor)

        // The row's position in the list is its only identity here, and that same index decides
        // the stripe colour.
        fields.forEachIndexed { index, field ->
            DisplayFieldRow(
                state = field,
                onToggle = { },
                onHPosChange = { },
                onVPosChange = { },
                isEven = index % 2 == 0
            )
            // Draws a divider only between rows, never after the last: with eight fields,
            // lastIndex is 7, so indexes 0 to 6 each add one, giving seven dividers.
            if (index < fields.lastIndex) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = DividerColor
                )
            }
        }
    }

}

/* ── Preview ── */
@Preview(showBackground = true)
@Composable
fun DisplayFieldSettingsPreview() {
        // Renders the full screen in the IDE preview, using the same string resources and
        // hard-coded field list as at runtime.
        DisplayFieldSettingsScreen()
}
