/*
 * Draws the main screen's bottom control bar and slides it away while the view model's view state
 * reports full screen. The composable collects the active inspection and the config from
 * MainViewModel, and passes the config's isDescription flag to every button so that all captions
 * switch on or off together. Clicks either call view model actions (video, picture, full screen,
 * caption toggle) or navigate to sheet routes through the optional Navigator. With a null
 * navigator, those navigation clicks do nothing. The layout uses fixed dp values: two painted
 * panels at the top left, three buttons anchored at the top right, and two text lines along the
 * bottom.
 */
package com.garnelio.robot.cctv.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteMediaFormatSheet
import com.garnelio.robot.cctv.navigation.RouteMediaSheet
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import com.garnelio.robot.cctv.navigation.RouteSetSheet
import com.garnelio.robot.cctv.navigation.RouteWaterMarkSheet
import com.garnelio.robot.cctv.ui.components.AutoResizeText
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.components.RecordButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.MutedRed
import org.koin.compose.viewmodel.koinViewModel

/**
 * The model defaults to the instance Koin supplies, and the navigator defaults to null, so the bar
 * can be composed without navigation wired in.
 */
@Composable
fun BottomComponent(
    modifier : Modifier = Modifier,
    model: MainViewModel = koinViewModel(),
    navigator: Navigator? = null
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the readers below.
    val activeInspection by model.activeInspection.collectAsStateWithLifecycle()
    val config by model.configState.collectAsStateWithLifecycle()

    // Both offset lambdas return the full height, so the bar enters from just below its slot and
    // leaves the same way. The 1910 by 260 dp size sets the area all the children lay out in.
    AnimatedVisibility(
        //visibility of bottom bar
        visible = !model.viewState.fullScreened,
        modifier = modifier.size(1910.dp, 260.dp),
        enter = slideInVertically(
            initialOffsetY =  { fullHeight -> fullHeight }
        ),//slides in from below by the full height
        exit = slideOutVertically(
            targetOffsetY = { fullHeight -> fullHeight } // Slide out from the same direction
        ))
    {
        // Children start at the top left unless they align themselves. Each one is placed only by
        // padding from an edge, so any size change means recomputing the paddings.
        Box (modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            // Children of this 770 dp panel overlap in the Box and are separated only by start
            // padding. At 10, 200, 390 and 580 dp, each 180 dp button leaves a 10 dp gap, and 580
            // + 180 = 760 leaves 10 dp at the panel's right edge.
            Box (modifier = Modifier
                .size(770.dp, 200.dp)
                .paint(painterResource(id = R.drawable.botton_bg1), contentScale = ContentScale.FillBounds)
                ,contentAlignment = Alignment.CenterStart
            ){
                RecordButton(modifier = Modifier
                    .padding(start = 10.dp)
                    .size(180.dp),
                    count = model.viewState.recordTime,
                    isDescription = config.isDescription,
                    record = model.viewState.isRecoded,
                    onClick = { model.takeVideo() }
                )
                MainButton(iconId = R.drawable.picture_icon, iconSize = Pair(94.dp, 70.dp), color = MutedRed, modifier = Modifier
                    .padding(start = 200.dp)
                    .size(180.dp),
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_capture_image),
                    onClick = { model.takePicture() }
                )
                MainButton(iconId = R.drawable.menu_icon, iconSize = Pair(94.dp, 70.dp), color = MutedRed, modifier = Modifier
                    .padding(start = 390.dp)
                    .size(180.dp),
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_settings),
                    onClick = { navigator?.navigate(RouteMediaFormatSheet) }
                )

                MainButton(iconId = R.drawable.media_icon, iconSize = Pair(132.dp, 92.dp), color = MutedRed, modifier = Modifier
                    .padding(start = 580.dp)
                    .size(180.dp),
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_media_gallery),
                    onClick = { navigator?.navigate(RouteMediaSheet) }
                )
            }
            // The panel starts at 780 dp, which is 10 dp past the first panel's 770 dp width. Its
            // 390 dp width fits two 180 dp buttons at 10 and 200 dp.
            Box (modifier = Modifier
                .padding(start = 780.dp)
                .size(390.dp, 200.dp)
                .paint(painterResource(id = R.drawable.bottom_bg2), contentScale = ContentScale.FillBounds)
                ,contentAlignment = Alignment.CenterStart
            ){
                MainButton(iconId = R.drawable.input_icon, iconSize = Pair(99.dp, 54.dp), color = BlueGrey, modifier = Modifier
                    .padding(start = 10.dp)
                    .size(180.dp),
                    isDescription = config.isDescription,
                    label = stringResource(R.string.help_text_overlay),
                    onClick = { navigator?.navigate(RouteWaterMarkSheet) }
                )

                // RouteProjectSheet is called as a constructor, unlike the object routes above, so
                // each click builds a new route value. The same applies to RouteSetSheet.
                MainButton(iconId = R.drawable.report_icon, iconSize = Pair(82.dp, 112.dp), color = BlueGrey, modifier = Modifier
                    .padding(start = 200.dp)
                    .size(180.dp),
                    isDescription = config.isDescription,
                    label = stringResource( R.string.help_projects),
                    enabled = false,
                    onClick = {navigator?.navigate(RouteProjectSheet())}
                )

            }

            // The three right-hand buttons align TopEnd, sit 10 dp below the top, and use end
            // paddings of 0, 190 and 380 dp. That leaves 10 dp between neighbouring 180 dp
            // buttons.
            MainButton(iconId = R.drawable.screen_icon, iconSize = Pair(124.dp, 84.dp), color = DarkBlueGrey, modifier = Modifier
                .padding(top = 10.dp)
                .size(180.dp)
                .align(Alignment.TopEnd),
                isDescription = config.isDescription,
                label = stringResource( R.string.help_full_screen),
                onClick = { model.fullScreenEvent() }
            )

            // This passes switchDescription a copy of the current config with only isDescription
            // flipped, for example true becomes false, while every other field keeps its value.
            MainButton(iconId = R.drawable.info_icon, iconSize = Pair(38.dp, 112.dp), color = DarkBlueGrey, modifier = Modifier
                .padding(top = 10.dp, end = 190.dp)
                .size(180.dp)
                .align(Alignment.TopEnd),
                isDescription = config.isDescription,
                label = stringResource( R.string.help_show_icons),
                onClick = { model.switchDescription(config.copy(isDescription = !config.isDescription))}
            )

            MainButton(iconId = R.drawable.setting_icon, iconSize = Pair(86.dp, 86.dp), color = DarkBlueGrey, modifier = Modifier
                .padding(top = 10.dp, end = 380.dp)
                .size(180.dp)
                .align(Alignment.TopEnd),
                isDescription = config.isDescription,
                label = stringResource( R.string.help_settings),
                onClick = { navigator?.navigate(RouteSetSheet())}
            )

            // A location such as Dock 4 is shown as "[Dock 4]". If there is no active inspection
            // or its location is null, the placeholder string resource is shown instead.
            val projectText = activeInspection?.location?.let {
                "[$it]"
            } ?: stringResource(R.string.no_project_placeholder)
            val textStyle = TextStyle(color = BlueGrey)

            // An end padding of 10.dp * 110 = 1100 dp keeps the text's right edge at 810 dp from
            // the left of the 1910 dp bar. The text is given a target size of 30 sp and a floor of
            // 20 sp.
            AutoResizeText(
                text = projectText,
                modifier = Modifier
                    .padding(end = 10.dp * 110, bottom = 10.dp)
                    .align(Alignment.BottomEnd),
                style = textStyle,
                minFontSize = 20.sp,
                targetFontSize = 30.sp
            )

            // A start padding of 10.dp * 138 = 1380 dp places the label in the right part of the
            // bar while it is still anchored bottom start. The literal is formatted into the
            // app_version_label resource.
            Text(
                text = stringResource(R.string.app_version_label, "1.0.8-Beta.1"),
                modifier = Modifier
                    .padding(start = 10.dp * 138, bottom = 10.dp)
                    .align(Alignment.BottomStart),
                color = BlueGrey,
                fontSize = 30.sp
            )

        }


    }

}
