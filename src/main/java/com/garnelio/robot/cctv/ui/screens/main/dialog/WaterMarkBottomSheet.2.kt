package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.net.Uri
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.utils.toBitmap
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.utils.LogPlus
import org.koin.androidx.compose.koinViewModel

// Preview card for the image watermark; picking an image from the gallery updates the mark.
@Composable
fun BmpWaterMarkBottomSheetPreview(
    entity: WaterMarkEntity = WaterMarkEntity(
        "logo"
    ), model: WaterMarkViewModel = koinViewModel()
) {
    val context = LocalContext.current


    // The uri is null when the picker is dismissed without a choice.
    val launcher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            uri?.let {
                val newImage = uri.toBitmap(context)

                // A null bitmap skips the update and leaves the current mark unchanged.
                newImage?.let {
                    // The size is taken from the decoded bitmap, so an 800×600 image stores
                    // Size(800, 600); copy keeps every other field of the entity.
                    model.updateMark(
                        entity.copy(
                            bmp = it, bmpSize = Size(it.width, it.height)
                        )
                    )
                }


                // This logs the uri even when decoding gave no bitmap.
                LogPlus.e("选中的图片地址: $uri")
            } ?: println("未选择图片")
        }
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
        BmpWaterMarkPreviewContent(entity, model, launcher)
    }
}
