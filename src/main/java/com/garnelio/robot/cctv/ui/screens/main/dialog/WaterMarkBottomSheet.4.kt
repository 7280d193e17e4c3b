package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.LineGrey
import org.koin.compose.viewmodel.koinViewModel

/**
 * One settings row for a single watermark entry. Every edit is passed to the model together with
 * that entry.
 */
@Composable
fun CustomMarkBottomSheetPreview(
    entry: WaterMarkEntity = WaterMarkEntity("custom1"),
    model: WaterMarkViewModel = koinViewModel()
) {
    // contentColor matches the surface color, so each child sets its own color explicitly.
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

        // Each child is placed by a fixed start padding inside one Box, not by a Row. For example,
        // the text field spans 298 to 817 before the divider at 844. Resizing a column means
        // shifting every later offset.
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

            // The value is rebuilt on each recomposition with the selection at the end of
            // entry.text, so the caret goes back to the end after every change. The border, white
            // fill and editability all depend on the same "custom" key prefix.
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

            // Sizes are 12 to 64 inclusive, which is 53 options. toInt() truncates, so 18.5
            // selects 18. A size outside the range gives an index of -1. The callback maps the
            // index back, so index 0 stores 12.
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

            // Compose colors are stored as ARGB ints on the entry.
            ColorSwatchButton(
                modifier = Modifier.padding(start = 1268.dp),
                argb = entry.textColor,
                onColorPicked = remember(entry, model) { { color -> model.setCustomMarkTextColor(entry, color.toArgb()) } }
            )

            ColorSwatchButton(
                modifier = Modifier.padding(start = 1488.dp),
                argb = entry.background,
                onColorPicked = remember(entry, model) { { color -> model.setCustomMarkBackground(entry, color.toArgb()) } }
            )
        }
    }
}
