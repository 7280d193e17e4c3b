/*
 * Draws the measurement popup: a full-screen layer whose click calls onDismiss, with a 660 by 530
 * dp panel pinned to the top-right corner that holds the measurement buttons. Config state comes
 * from ConfigManager's configState and sets both the video grid button colour and the help
 * button's isDescription flag. Toggling the grid writes a changed copy of that config back through
 * MainViewModel.saveConfig. The laser button takes its icon from the view model but toggles
 * through GamepadManager. The six measurement buttons each call navigator?.replace with their own
 * dialog route, and the help button only dismisses.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteCrackMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteDeformationMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteDiameterMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteEllipseMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteLossAreaMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteWaterLevelMeasureDialog
import com.garnelio.robot.cctv.ui.components.MainButton
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinActivityViewModel

/**
 * With navigator left null, as in the preview, the six measurement buttons do nothing when
 * tapped. The other buttons still work.
 */
@Composable
fun MeasurePopup(
    navigator: Navigator? = null,
    model: MainViewModel = koinActivityViewModel(),
    manager: GamepadManager = koinInject(),
    onDismiss: () -> Unit = {}) {
    // ConfigManager is injected here, not taken as a parameter, so callers and the preview cannot
    // pass a different one. Collecting with lifecycle pauses updates while the lifecycle is below
    // started.
    val configManager = koinInject<ConfigManager>()
    val state by configManager.configState.collectAsStateWithLifecycle()

    // Taps that reach this outer layer call onDismiss, while the buttons in the panel handle their
    // own clicks.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss)
    ) {
        // Padding comes before size, so the 660 by 530 dp panel sits 20 dp in from the right edge
        // and 380 dp down from the top of the outer layer.
        Box(
            modifier = Modifier
                .padding(0.dp, 380.dp, 20.dp, 0.dp)
                .size(660.dp, 530.dp)
                .paint(
                    painterResource(id = R.drawable.measure_bg1),
                    contentScale = ContentScale.FillBounds
                )
                .align(Alignment.TopEnd)
        ) {
            // Aligned bottom-right at 280 by 180 dp, this button spans y 350 to 530 in the panel.
            // That is 10 dp below the right-hand column, which ends at 340 dp (10 + 160 + 10 +
            // 160). Its click does nothing beyond onDismiss.
            MainButton(
                iconId = R.drawable.dist_corr_icon,
                iconSize = Pair(164.dp, 61.dp),
                color = OliveGreen,
                preColor = BrightLime,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(280.dp, 180.dp),
                isDescription = state.isDescription,
                label = stringResource(id = R.string.help_measure),
                onClick = { onDismiss() }
            )

            // Inside its 10 dp padding this column is 330 by 510 dp. Its children total 3 × 160 +
            // 4 = 484 dp, so SpaceBetween spreads the remaining 26 dp over three gaps, about 8.7
            // dp each.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(350.dp)
                    .padding(10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {

                // width(350.dp) is held to the column's 330 dp content width, so two 160 dp
                // buttons leave a 10 dp gap between them. The 330 dp divider below matches that
                // width.
                Row(
                    modifier = Modifier.width(350.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The colour shows the current grid flag. The click saves a copy of the whole
                    // config with only videoGridEnabled flipped, so every other field keeps its
                    // value from the last collected state. The icon size is half the listed
                    // figures, 94.5 by 60 dp.
                    MainButton(
                        iconId = R.drawable.video_grid_icon,
                        iconSize = Pair(189.dp/2, 120.dp/2),
                        color = if (state.videoGridEnabled) BrightLime else LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            model.saveConfig(
                                state.copy( videoGridEnabled = state.videoGridEnabled.not() )
                            )
                        }
                    )

                    // Only a laserState of 1 shows lasers_on; any other value shows lasers_off.
                    // The click never touches the view model, so the icon changes only when
                    // cctvViewState does.
                    MainButton(
                        iconId = if (model.cctvViewState.laserState == 1) R.drawable.lasers_on
                        else R.drawable.lasers_off,
                        iconSize = Pair(242.dp/2, 136.dp/2),
                        color = LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            manager.toggleLaserSwitch()
                        }
                    )
                }

                //DIVIDER
                Spacer(
                    modifier = Modifier
                        .size(330.dp, 4.dp)
                        .paint(
                            painterResource(id = R.drawable.mearsure_line),
                            contentScale = ContentScale.FillBounds
                        )
                )

                Row(
                    modifier = Modifier.width(350.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon size halves the listed dimensions, so 164 by 164 becomes 82 by 82
                    // dp.
                    MainButton(
                        iconId = R.drawable.water_level_icon,
                        iconSize = Pair(164.dp/2, 164.dp/2),
                        color = LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            navigator?.replace(RouteWaterLevelMeasureDialog)
                        }
                    )

                    MainButton(
                        iconId = R.drawable.diameter_icon,
                        iconSize = Pair(168.dp/2, 168.dp/2),
                        color = LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            navigator?.replace(RouteDiameterMeasureDialog)
                        }
                    )
                }

                Row(
                    modifier = Modifier.width(350.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // This button and the one beside it share an icon size of 104 by 84 dp.
                    MainButton(
                        iconId = R.drawable.deformation_rate_icon,
                        iconSize = Pair(208.dp/2, 168.dp/2),
                        color = LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            navigator?.replace(RouteDeformationMeasureDialog)
                        }
                    )

                    // deformation_icon opens the ellipse route. The deformation route belongs to
                    // deformation_rate_icon, which sits beside it.
                    MainButton(
                        iconId = R.drawable.deformation_icon,
                        iconSize = Pair(208.dp/2, 168.dp/2),
                        color = LightOlive,
                        modifier = Modifier
                            .size(160.dp),
                        onClick = {
                            navigator?.replace(RouteEllipseMeasureDialog)

                        }
                    )
                }
            }

            // crack_icon and loss_area_icon name the crack and loss-area dialogs; these two open
            // them as the buttons on the left open theirs, above the help button.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // With 10 dp spacing this column is 330 dp tall, running from its 10 dp top
                // padding down to 340 dp. Its 160 dp buttons sit 10 dp in from the panel's right
                // edge.
                MainButton(
                    iconId = R.drawable.crack_icon,
                    iconSize = Pair(164.dp/2, 164.dp/2),
                    color = LightOlive,
                    modifier = Modifier
                        .size(160.dp),
                    onClick = {
                        navigator?.replace(RouteCrackMeasureDialog)
                    }
                )

                MainButton(
                    iconId = R.drawable.loss_area_icon,
                    iconSize = Pair(189.dp/2, 120.dp/2),
                    color = LightOlive,
                    modifier = Modifier
                        .size(160.dp),
                    onClick = {
                        navigator?.replace(RouteLossAreaMeasureDialog)
                    }
                )
            }
        }
    }
}


/**
 * Uses every default: there is no navigator and onDismiss does nothing, while the view model,
 * GamepadManager and ConfigManager still come from Koin.
 */
@PreviewWithBg
@Composable
fun MeasurePopPreview() {
    PipeCrawlerTheme {
        MeasurePopup()
    }
}
