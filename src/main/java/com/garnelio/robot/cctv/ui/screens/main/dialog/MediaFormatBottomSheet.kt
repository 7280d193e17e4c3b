/*
 * Shows a bottom-anchored panel for editing the video and picture output settings held in
 * AppConfig. MediaFormatBottomSheet collects the view model's config state and passes it to
 * MediaFormatContent, which draws two cards, each with two spinners and a prefix field. Every edit
 * builds a copy of the current config with one field changed and sends it back through
 * onSaveConfig to the view model's saveConfig. The only local state is whether the soft keyboard
 * is up, which changes the panel's height and shape; a tap outside the panel calls onDismiss.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.ui.components.TitleTextField
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.shapes.HandleCardShape
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import com.garnelio.robot.pipecrawler.ui.theme.MutedRedBrush
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.R

@Composable
fun MediaFormatBottomSheet(model: MediaFormatViewModel = koinViewModel() , onDismiss:()->Unit = {}) {
    // With default arguments, collection pauses while the lifecycle is below STARTED. Each new
    // emission recomposes the content with the updated config, and that is how a saved change
    // reaches the screen.
    val config by model.configState.collectAsStateWithLifecycle()
    // No local copy of the config is kept, so the controls show only what configState emits after
    // saveConfig runs.
    MediaFormatContent(config = config, onSaveConfig = {model.saveConfig(it)}, onDismiss = onDismiss)
}


@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MediaFormatContent(config: AppConfig, onSaveConfig:(AppConfig)->Unit, onDismiss:()->Unit = {}) {
    // The layout reads this state instead of imeVisible directly. The effect sets it after
    // composition, so the resize happens on the following recomposition.
    var keyboardVisible by remember { mutableStateOf(false) }
    val imeVisible = WindowInsets.isImeVisible
    // Keyed on imeVisible, so the effect runs again only when the keyboard is shown or hidden, not
    // on every recomposition.
    LaunchedEffect(imeVisible) {
        if (imeVisible) {
            println("软键盘已弹出")
        } else {
            println("软键盘已收起")
        }
        keyboardVisible = imeVisible
    }

    // The full-screen outer box handles taps that reach it outside the panel and dismisses the
    // sheet.
    Box(Modifier.fillMaxSize().clickable{onDismiss()}) {
        // With the keyboard hidden, the panel is 890dp tall and HandleCardShape draws it, while
        // the 220dp bottom padding keeps content out of the handle area. That leaves 890 - 220 =
        // 670dp for content, the same as the 670dp height used when the keyboard is shown, so the
        // inner layout does not change between the two states. The empty clickable comes after
        // that padding and takes taps on the content area, so they do not reach the outer dismiss
        // handler.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(end = 540.dp, bottom = 70.dp)
                .size(width = 590.dp, height = if (keyboardVisible) 670.dp else 890.dp)
                .background(brush = MutedRedBrush, shape = if(keyboardVisible) RoundedCornerShape(20.dp) else HandleCardShape(180.dp, 220.dp, 0f, 20.dp, 15.dp))
                .padding(bottom = if (keyboardVisible) 0.dp else 220.dp)
                .clickable(onClick = {}),
        )
        {
            // The two cards fit this cap exactly: the 670dp maximum includes the 10dp padding on
            // each side, which leaves 650dp = 320 + 10 + 320. SpaceBetween therefore has no spare
            // space to share out.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 670.dp)   // 限制最大高度
                    .padding(10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // Video settings card. The 320dp height fits a title, two 80dp spinner rows and
                // one 80dp field row, each row being 10dp of top padding plus 70dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .background(color = DustyRose, shape = RoundedCornerShape(20.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = stringResource(R.string.video), color = Color.Black, fontSize = 30.sp, fontWeight = FontWeight.W700)
                    val format = stringResource(R.string.format)
                    var videoFormat = config.videoFormat
                    val videoFormats = stringArrayResource(R.array.videoFormats).toList()
                    // The stored value is used as a position in the videoFormats array, and the
                    // chosen position is written back unchanged. For example, picking the third
                    // entry saves videoFormat = 2. The callback's second argument is ignored.
                    CustomSpinner(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        label = format,
                        selectedIndex = videoFormat,
                        options = videoFormats,
                        onOptionSelected = { selectIndex, _ ->
                            onSaveConfig(config.copy(videoFormat = selectIndex))
                        }
                    )

                    val resolution = stringResource(R.string.resolution)
                    val videoResolution = config.videoResolution
                    val videoResolutions = stringArrayResource(R.array.videoResolutions).toList()
                    // Same index round trip as the format spinner, using the videoResolutions
                    // array and config.videoResolution.
                    CustomSpinner(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        label = resolution,
                        selectedIndex = videoResolution,
                        options = videoResolutions,
                        onOptionSelected = { selectIndex, _ ->
                            onSaveConfig(config.copy(videoResolution = selectIndex))
                        }
                    )

                    val filePrefix = stringResource(R.string.file_prefix)
                    // The field shows the config value and not local text, so what is typed
                    // appears only after the saved config comes back through configState.
                    val videoPrefix = config.videoPrefix
                    // Every keystroke saves through onSaveConfig.
                    TitleTextField(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        title = filePrefix,
                        text = videoPrefix,
                        titleWidth = 150.dp,
                        onValueChange = { text ->
                            onSaveConfig(config.copy(videoPrefix = text.text))
                        }
                    )
                }
                // Picture settings card. Its 10dp top padding is the gap below the video card that
                // the 670dp height calculation counts.
                Column(
                    modifier = Modifier.padding(top = 10.dp)
                        .fillMaxWidth()
                        .height(320.dp)
                        .background(color = DustyRose, shape = RoundedCornerShape(20.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = stringResource(R.string.image), color = Color.Black, fontSize = 30.sp, fontWeight = FontWeight.W700)

                    val format = stringResource(R.string.format)
                    val pictureFormat = config.pictureFormat
                    val pictureFormats = stringArrayResource(R.array.pictureFormats).toList()
                    // Stores the selected position in pictureFormats as config.pictureFormat, the
                    // same way the video format spinner does.
                    CustomSpinner(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        label = format,
                        selectedIndex = pictureFormat,
                        options = pictureFormats,
                        onOptionSelected = { selectIndex, _ ->
                            onSaveConfig(config.copy(pictureFormat = selectIndex))
                        }
                    )

                    val resolution = stringResource(R.string.resolution)
                    val pictureResolution = config.pictureResolution
                    val pictureResolutions = stringArrayResource(R.array.pictureResolutions).toList()
                    // Stores the selected position in pictureResolutions as
                    // config.pictureResolution.
                    CustomSpinner(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        label = resolution,
                        selectedIndex = pictureResolution,
                        options = pictureResolutions,
                        onOptionSelected = { selectIndex, _ ->
                            onSaveConfig(config.copy(pictureResolution = selectIndex))
                        }
                    )

                    val filePrefix = stringResource(R.string.file_prefix)
                    // As with the video prefix, the field shows only what the config holds after
                    // each save.
                    val picturePrefix = config.picturePrefix
                    // This saves on every keystroke, like the video prefix field.
                    TitleTextField(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .size(width = 520.dp, height = 70.dp),
                        title = filePrefix,
                        text = picturePrefix,
                        titleWidth = 150.dp,
                        onValueChange = { text ->
                            onSaveConfig(config.copy(picturePrefix = text.text))
                        }
                    )
                }
            }

        }
    }

}


/**
 * Preview of the content alone, without the view model.
 */
@Preview(showBackground = true)
@Composable
fun MediaFormatPreview() {
    PipeCrawlerTheme {
        Box(Modifier.fillMaxSize()) {
            // onSaveConfig does nothing and the config is a fixed default instance, so in the
            // preview, selections and typing leave the displayed values unchanged.
            MediaFormatContent(
                config = AppConfig(),
                onSaveConfig = {}
            )
        }
    }
}
