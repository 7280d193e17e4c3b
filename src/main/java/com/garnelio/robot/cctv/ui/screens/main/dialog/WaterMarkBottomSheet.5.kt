package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.DarkToggle

// Preview row for the direction watermark: label, on/off toggle, text size and text color.
@Composable
fun DirectionMarkBottomSheetPreview(
    entry: WaterMarkEntity,
    model: WaterMarkViewModel
) {
    val summaryColor = Color.Black
    val sectionDivider = com.garnelio.robot.pipecrawler.ui.theme.LineGrey
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(5.dp),
        color = com.garnelio.robot.pipecrawler.ui.theme.darkSlateGrey,
        contentColor = com.garnelio.robot.pipecrawler.ui.theme.darkSlateGrey,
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
            // The Box stacks every child at the left edge, so each start padding acts as an
            // absolute x offset; these 2×58 dp spacers draw the column dividers.
            Spacer(modifier = Modifier.padding(start = 269.dp).size(2.dp, 58.dp).background(sectionDivider))
            Spacer(modifier = Modifier.padding(start = 844.dp).size(2.dp, 58.dp).background(sectionDivider))
            DarkToggle(
                modifier = Modifier.padding(start = 875.dp).size(width = 100.dp, height = 40.dp),
                enabled = entry.enabled,
                onEnabledChange = { model.updateMark(entry.copy(enabled = it)) }
            )
            Spacer(modifier = Modifier.padding(start = 984.dp).size(2.dp, 58.dp).background(sectionDivider))
            // 53 whole sizes, where index = size - 12 (for example 24 is index 12).
            val sizeOptions = (12..64).toList()
            // Truncates the stored float, so 18.6 selects 18 at index 6; a size outside 12..64
            // gives -1.
            val sizeIndex = sizeOptions.indexOf(entry.textSize.toInt())
            CustomSpinner(
                modifier = Modifier.padding(start = 1013.dp).size(184.dp, 54.dp),
                label = "",
                labelWidth = 0.dp,
                selectedPosition = sizeIndex,
                values = sizeOptions,
                dropDownBoxColor = com.garnelio.robot.pipecrawler.ui.theme.darkSlateGrey,
                onSelectedPosition = { position, _ ->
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
