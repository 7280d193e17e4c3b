/*
 * Draws a settings tab strip with one clickable BlueGrey tab for each SettingsTab entry, set in a
 * row above a full-width BlueGrey divider. The selected tab is taller and has square bottom
 * corners, so it reaches down and joins the divider. Selection is not stored here. The caller
 * passes selectedTab, gets clicks through onTabSelected and recomposes with the new value, as the
 * preview does with remembered state.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.screens.main.dialog.SettingsTab
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey

/**
 * A click only reports the tab; the highlight moves only when the caller passes a different
 * selectedTab.
 */
@Composable
fun CustomSettingsTabRow(
    modifier: Modifier = Modifier, selectedTab : SettingsTab, onTabSelected : (SettingsTab) -> Unit
) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

        // Top alignment makes every tab start at the same height, so the 76dp selected tab reaches
        // 16dp lower than the 60dp ones and meets the divider, while the others leave a gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tabs follow the enum's declaration order, and each entry gets a tab. With n entries
            // the row needs at least n×230 + (n−1)×20 dp, so three entries need 730dp.
            SettingsTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab

                val tabShape = if (isSelected) {
                    // Selected: top corners rounded, bottom corners square
                    RoundedCornerShape(
                        topStart = 12.dp,
                        topEnd = 12.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp
                    )
                } else {
                    // Not Selected: all corners rounded
                    RoundedCornerShape(10.dp)
                }

                // Clipping comes before background and clickable, so both the fill and the click
                // area follow the tab shape. Padding comes after clickable, so the padded edge
                // also takes clicks.
                Box(
                    modifier = Modifier
                        .widthIn(min = 230.dp)
                        .height(if (isSelected) 76.dp else 60.dp)
                        .clip(tabShape)
                        .background(BlueGrey)
                        .clickable { onTabSelected(tab) }
                        .padding(
                            horizontal = 20.dp,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // displayName is passed to stringResource, so it must be a string resource id.
                    Text(
                        text = stringResource(tab.displayName),
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }

        }
        // The divider has the tabs' colour, so the selected tab's square bottom blends into it.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(), color = BlueGrey, thickness = 4.dp
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewCustomSettingsTabRow() {
    // remember keeps the preview's selection across recompositions, so clicks move the highlight.
    var selectedTab by remember { mutableStateOf(SettingsTab.Localization) }
    CustomSettingsTabRow(
        selectedTab = selectedTab,
        onTabSelected = { selectedTab = it }
    )
}
