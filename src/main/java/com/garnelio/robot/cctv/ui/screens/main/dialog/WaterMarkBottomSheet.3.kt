package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bumptech.glide.integration.compose.GlideImage
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.cctv.ui.components.EditText
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.LineGrey

/**
 * One row of the bitmap watermark settings. Children share a Box and are placed by fixed start
 * paddings, so widening one control can overlap its neighbour.
 */
@Composable
fun BmpWaterMarkPreviewContent(
    entity: WaterMarkEntity, model: WaterMarkViewModel,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = stringResource(watermarkLabelRes(entity.key)),
            color = Color.Black,
            fontSize = 24.sp,
            fontWeight = FontWeight.W800,
            modifier = Modifier.padding(start = 20.dp)
        )
        Spacer(modifier = Modifier
            .padding(start = 269.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))
        // Pinned from the right edge, unlike the other children, which are offset from the left.
        GlideImage(entity.bmp,
            "logo",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 1057.dp)
                .height(60.dp))
        // A null bitmap leaves the image area empty, so this label marks the empty slot.
        if (entity.bmp == null) {
            Text(
                text = stringResource(R.string.none_selected),
                modifier = Modifier.padding(start = 433.dp),
                color = Color.Black,
                fontSize = 24.sp
            )
        }
        val selectNew = stringResource(R.string.select_new)
        // Keyed on model and launcher so the click lambda is reused across recompositions. While
        // recording, the picker is refused with a toast instead.
        val onSelect = remember(model, launcher) {
            {
                if (model.isRecorded()) toast(R.string.recording_unable_operate) else {
                    launcher.launch(
                        PickVisualMediaRequest(
                            mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
            }
        }
        ActionButton(
            Modifier
                .padding(start = 623.dp)
                .size(194.dp, 54.dp), selectNew,
            onSelect = onSelect
        )


        Spacer(modifier = Modifier
            .padding(start = 844.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))
        DarkToggle(
            Modifier
                .padding(start = 875.dp)
                .size(100.dp, 40.dp), entity.enabled,
            onToggle = remember(model, entity) { { updateMarkEnabled(model, entity, it) } }
        )

        Spacer(modifier = Modifier
            .padding(start = 984.dp)
            .size(2.dp, 58.dp)
            .background(LineGrey))

        Row(
            modifier = Modifier.padding(start = 1013.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null size shows "0" in both fields.
            val widthText = (entity.bmpSize?.width ?: 0).toString()
            EditText(Modifier.size(80.dp, 54.dp), widthText, onValueChange = remember(
                model,
                entity
            ) {
                { it ->
                    model.updateBmpWidth(it.text, entity)
                }
            })
            Text("X", fontSize = 30.sp, color = Color.Black)
            val heightValue = entity.bmpSize?.height ?: 0
            EditText(
                Modifier.size(80.dp, 54.dp),
                text = heightValue.toString(),
                onValueChange = remember(model, entity) {
                    { it ->
                        model.updateBmpHeight(it.text, entity)
                    }
                }
            )
        }
    }
}

private fun updateMarkEnabled(model: WaterMarkViewModel, entity: WaterMarkEntity, enabled: Boolean) {
    // The copy keeps every other field of the shown entity and changes only enabled.
    model.updateMark(entity.copy(enabled = enabled))
}
