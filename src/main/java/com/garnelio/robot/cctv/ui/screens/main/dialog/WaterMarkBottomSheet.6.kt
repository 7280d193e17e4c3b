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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.LineGrey
import org.koin.androidx.compose.koinViewModel

@Composable
fun DistanceMarkBottomSheetPreview(
    entity: WaterMarkEntity = WaterMarkEntity("distance"),
    model: WaterMarkViewModel = koinViewModel(),
    config: AppConfig = AppConfig(),
) {
    // contentColor matches the background, so each Text sets its own color.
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
        // Every child is placed by a fixed start padding inside one CenterStart Box. Moving one
        // offset can overlap its neighbours, and the row needs about 1500dp of width.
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
            // This label is positioned from the end edge, unlike its siblings, so it shifts when
            // the Box width changes.
            Text(
                text = stringResource(R.string.display_both_distances),
                modifier = Modifier
                    .align(Alignment.Companion.CenterEnd)
                    .padding(end = 955.dp),
                color = Color.Black,
                fontSize = 24.sp
            )
            // This toggle is bound to model state, not to this entity, so it is not saved through
            // updateMark.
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
            // toInt() truncates, so a size of 18.7 finds index 6 (value 18). A size outside 12..64
            // gives -1.
            val currentIndex = textSizeOptions.indexOf(entity.textSize.toInt())
            CustomSpinner(
                Modifier
                    .padding(start = 1013.dp)
                    .size(184.dp, 54.dp),
                "",
                0.dp,
                currentIndex,
                textSizeOptions,
                DarkSlateGrey,
                onItemSelected = remember(model, entity) {
                    { _: Int, item: String -> model.updateMark(entity.copy(textSize = item.toFloat())) }
                }
            )


            ColorSwatchButton(
                modifier = Modifier
                    .padding(start = 1268.dp),
                selectedColor = entity.textColor,
                onColorPicked = remember(model, entity) {
                    { color: Color -> model.updateMark(entity.copy(textColor = color.toArgb())) }
                }
            )
            ColorSwatchButton(
                modifier = Modifier
                    .padding(start = 1488.dp),
                selectedColor = entity.background,
                onColorPicked = remember(model, entity) {
                    { color: Color -> model.updateMark(entity.copy(background = color.toArgb())) }
                }
            )
        }
    }
}
