/*
 * Builds two labelled form rows for Compose screens: a dropdown selector and a label paired with
 * an action button. CustomSpinner keeps only its own expanded flag and not the selection, so the
 * caller passes selectedIndex and must update it from onOptionSelected, or the shown value never
 * changes. Both rows share the same label styling, with right-aligned italic 24sp text in a
 * fixed-width slot and the control taking the remaining width.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties

import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose

/**
 * Options may be of any type, and each one is shown and reported through toString(), so the
 * callback receives both the index and that text; for example, choosing the third item of
 * listOf(1, 2, 5) calls onOptionSelected(2, "5").
 */
@Composable
fun CustomSpinner(
    modifier: Modifier = Modifier,
    label: String? = null,
    labelWidth: Dp = 150.dp,
    selectedIndex: Int = 0,
    options: List<Any>,
    contentColor: Color = DustyRose,
    properties: PopupProperties = PopupProperties(clippingEnabled = true, usePlatformDefaultWidth = false),
    popupWidth: Dp = 150.dp,
    onOptionSelected: (Int, String) -> Unit
) {
    // Popup visibility lives only in this composition. A click on the field opens it, and either a
    // menu pick or a dismiss request closes it.
    var expanded by remember { mutableStateOf(false) }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null label the field fills the whole row, because the inner Row is weighted to
        // take whatever width remains.
        label?.let {
            Text(
                text = label, modifier = Modifier
                    .padding(end = 15.dp)
                    .width(labelWidth)
                    .wrapContentSize(align = Alignment.CenterEnd),
                color = Color.Black, fontSize = 24.sp,
                fontStyle = FontStyle.Italic, textAlign = TextAlign.End,
                maxLines = 1
            )
        }

        // The whole charcoal frame, including the arrow icon, is the click target that opens the
        // menu.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Charcoal, shape = RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(contentColor, shape = RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.CenterStart
            ) {
                // An index outside options, which includes any index when the list is empty, shows
                // empty text instead of throwing.
                Text(
                    text = if (selectedIndex in options.indices) options[selectedIndex].toString() else "",
                    modifier = Modifier.padding(start = 10.dp),
                    color = Color.Black,
                    fontSize = 24.sp,
                    softWrap = false
                )

                // The menu is placed inside the Box so it anchors to the coloured value area, 5dp
                // below it. widthIn sets only a minimum width, so long options can widen the
                // popup.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.widthIn(popupWidth),
                    offset = DpOffset(x = 0.dp, y = 5.dp),
                    properties = properties,
                    containerColor = Color.White
                ) {
                    // A pick reports the choice before collapsing the menu, and this component
                    // never moves selectedIndex itself.
                    options.forEachIndexed { index, option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    option.toString(), color = Color.Black,
                                    fontSize = 14.sp,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            },
                            onClick = {
                                onOptionSelected(index, option.toString())
                                expanded = false
                            },
                            modifier = Modifier.height(36.dp)
                        )
                    }
                }
            }
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * Uses the same label slot as CustomSpinner but allows two lines, then gives the rest of the row
 * to an ActionButton that shows option and passes onClicked as its click handler.
 */
@Composable
fun CustomLabel(
    modifier: Modifier = Modifier,
    label: String = "auto-retract buffer",
    labelWidth: Dp = 150.dp,
    option: String = "llllaaa",
    onClicked: ()->Unit = {}
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label, modifier = Modifier
                .padding(end = 15.dp)
                .width(labelWidth)
                .wrapContentSize(align = Alignment.CenterEnd),
            color = Color.Black, fontSize = 24.sp,
            fontStyle = FontStyle.Italic, textAlign = TextAlign.End,
            maxLines = 2
        )

        // Weight 1 gives the button all the width left after the label slot and its 15dp end
        // padding.
        ActionButton(modifier = Modifier.weight(1f).fillMaxHeight(),
            text = option,
            onClick = onClicked)

    }
}
