/*
 * Holds composable lambdas with a BoxWithConstraintsScope receiver that draw a screen's top area
 * from fixed labels, icons and readings. helpTopStartContent first places a nested
 * BoxWithConstraints whose content is topBarContent, then overlays angle and pressure readouts, a
 * stop button, a centre logo and distance and speed panels inside the caller's box. Most offsets
 * are fractions of the receiver's maxWidth and maxHeight, so positions scale with whatever box
 * runs the lambda, while icon, panel and font sizes stay fixed in dp and sp. topBarContent reads
 * the file system sizes of INNERPATH during composition to fill its two storage bars.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.FileUtils
import com.garnelio.robot.cctv.ui.components.CustomProgressBar
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import com.garnelio.robot.pipecrawler.ui.theme.Pink40
import com.garnelio.robot.pipecrawler.utils.INNERPATH

/**
 * Composable content blocks used by HelpInfoDialog.
 */
internal val helpTopStartContent:
    @Composable BoxWithConstraintsScope.() -> Unit =
    @Composable {
        // The nested box takes about 75% of the outer width (about 958dp of a 1280dp box) and a
        // fixed 130dp height, so inside topBarContent maxWidth and maxHeight refer to this strip,
        // not to the outer box.
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxWidth(0.7481602f)
                    .height(130.dp)
                    .paint(
                        painterResource(R.drawable.top_start_bg),
                        contentScale = ContentScale.FillBounds
                    ),
            content = topBarContent
        )

        // The start padding puts the column at about 19.7% of the outer width (about 252dp of
        // 1280dp), and rotate only tilts the drawing around the column's centre without moving its
        // layout bounds.
        Column(
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.19671875F, top = maxHeight * 0.455555f)
                    .align(Alignment.TopStart)
                    .rotate(3f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                painter = painterResource(R.drawable.head_angle_icon),
                contentDescription = "head_angle",
                modifier = Modifier.size(width = 201.dp, height = 58.78.dp),
                tint = BlueGrey
            )
            // Aligning the text to CenterHorizontally overrides the column's Start alignment, so
            // the angle value sits centred under the 201dp icon.
            Text(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = "3°",
                color = Color.White,
                fontSize = 28.sp
            )
        }

        // The same top offset as the first column keeps both tilted readouts on one line, while
        // the -7 degree rotation leans this one the other way.
        Column(
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.294629F, top = maxHeight * 0.455555f)
                    .align(Alignment.TopStart)
                    .rotate(-7f),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                painter = painterResource(R.drawable.car_angle_icon1),
                contentDescription = "head_angle",
                modifier = Modifier.size(width = 201.dp, height = 58.51.dp),
                tint = BlueGrey
            )
            Text(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = "+7°",
                color = Color.White,
                fontSize = 28.sp
            )
        }

        // The fixed 210dp width gives the inner Box below a known span, so the two pressure values
        // end up at opposite sides under the 176dp image.
        Column(
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.625695F, top = maxHeight * 0.455555f)
                    .width(210.dp)
                    .align(Alignment.TopStart),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.car_angle_icon),
                contentDescription = "head_angle",
                modifier = Modifier.size(width = 176.dp, height = 55.dp)
            )
            // Both texts share one full-width box and align to CenterStart and CenterEnd, so they
            // sit on the same baseline at the two edges of the 210dp column.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    modifier = Modifier.align(Alignment.CenterStart),
                    text = "17psi",
                    color = Color.White,
                    fontSize = 28.sp
                )
                Text(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    text = "15psi",
                    color = Color.White,
                    fontSize = 28.sp
                )
            }
        }

        // This box covers about 69% of the outer height and 29% of the width, anchored at the
        // bottom centre, with the red image at its top and the 85dp button pinned to its bottom.
        Box(
            modifier =
                Modifier
                    .fillMaxHeight(0.688889f)
                    .fillMaxWidth(0.291775f)
                    .align(Alignment.BottomCenter),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(R.drawable.estop_red),
                contentDescription = "estop",
                modifier = Modifier.fillMaxWidth()
            )
            // The interaction source is remembered so the same instance survives recomposition; it
            // is handed to clickable and read by collectIsPressedAsState, which ties the button's
            // tint to its pressed state.
            val interactionSource =
                remember {
                    MutableInteractionSource()
                }
            val isPressed = interactionSource.collectIsPressedAsState()
            Box(
                modifier =
                    Modifier
                        .size(85.dp)
                        .align(Alignment.BottomCenter)
                        .clickable(
                            interactionSource = interactionSource,
                            onClick = { }
                        ),
                contentAlignment = Alignment.Center
            ) {
                // While a press is in progress the icon tints Pink40, otherwise a fixed red, and
                // the stop label is drawn centred over it.
                Icon(
                    painter = painterResource(R.drawable.vector_six),
                    contentDescription = "estop",
                    modifier = Modifier.fillMaxSize(),
                    tint = if (isPressed.value) Pink40 else Color(0xFFBF1432)
                )
                Text(
                    text = stringResource(R.string.stop_label),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // The logo uses the same 0.688889 height fraction as the stop box but is anchored at the
        // top centre, so the two share the middle column of the screen.
        Image(
            painterResource(R.drawable.logo_center),
            "logo_center",
            modifier =
                Modifier
                    .fillMaxHeight(0.688889f)
                    .fillMaxWidth(0.28346f)
                    .align(Alignment.TopCenter)
        )
        // Padding comes before size and paint, so the background fills only the 280 by 145dp area
        // and the panel keeps a 20dp gap from the top and end edges.
        Column(
            modifier =
                Modifier
                    .padding(start = 0.dp, top = 20.dp, end = 20.dp)
                    .size(width = 280.dp, height = 145.dp)
                    .paint(
                        painterResource(R.drawable.main_kuang_bg),
                        contentScale = ContentScale.FillBounds
                    )
                    .align(Alignment.TopEnd),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.distance_label),
                color = Color.White,
                fontSize = 48.sp
            )
            Icon(
                painterResource(R.drawable.abs_dis_icon),
                "absDist",
                tint = OliveGreen
            )
        }
        // The 310dp end padding puts this panel's right edge 10dp to the left of the distance
        // panel, which reaches 300dp from the end (280dp width plus 20dp padding).
        Column(
            modifier =
                Modifier
                    .padding(start = 0.dp, top = 20.dp, end = 310.dp)
                    .size(width = 293.39.dp, height = 145.dp)
                    .paint(
                        painterResource(R.drawable.speed_bg),
                        contentScale = ContentScale.FillBounds
                    )
                    .align(Alignment.TopEnd),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.speed_label),
                color = Color.White,
                fontSize = 48.sp
            )
            // Alignment.Start overrides the column's centring for this icon only, so it sits 32dp
            // from the panel's left edge below the centred label.
            Icon(
                painterResource(R.drawable.speed_icon),
                "absDist",
                modifier = Modifier
                    .padding(start = 32.dp)
                    .size(53.dp)
                    .align(alignment = Alignment.Start),
                tint = OliveGreen
            )
        }
    }

/**
 * Runs inside the 130dp strip created by helpTopStartContent, so a height fraction such as
 * 0.2461538 gives 32dp and 0.1161538 gives about 15dp.
 */
internal val topBarContent:
    @Composable BoxWithConstraintsScope.() -> Unit =
    @Composable {
        Image(
            painterResource(R.drawable.logo_icon),
            "logo",
            Modifier
                .padding(start = maxWidth * 0.0449F)
                .fillMaxHeight(0.692307f)
                .fillMaxWidth(0.14882506f)
                .align(Alignment.CenterStart)
        )

        // The icon and the bar after it form one storage indicator; the bar starts at about 28.4%
        // of the strip width, just past the icon's end near 27.7%.
        Image(
            painterResource(R.drawable.storage_icon),
            "storage",
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.256396f, top = maxHeight * 0.1161538f)
                    .size(width = maxWidth * 0.0208877f, height = maxHeight * 0.2461538f)
        )
        // Used share of the inner storage; stays at 0.5 when the size cannot be read
        val progress =
            try {
                // The available size is kept as a Long and the total is a Float, so the
                // subtraction below is done in floating point.
                val available = FileUtils.getFsAvailableSize(INNERPATH)
                val total = FileUtils.getFsTotalSize(INNERPATH).toFloat()
                // The zero check keeps the division from producing NaN or infinity; with 64 GB
                // total and 16 GB free the result is (64 - 16) / 64 = 0.75.
                if (total > 0f) {
                    (total - available) / total
                } else {
                    0.5f
                }
            } catch (e: Exception) {
                0.5f
            }
        // Both bars receive the same progress value, so they always show the same fill.
        CustomProgressBar(
            progress = progress,
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.2835509f, top = maxHeight * 0.1461538f)
                    .size(width = maxWidth * 0.06475196f, height = maxHeight * 0.2153846f)
        )

        // The letter sits between the two storage indicators, at about 37.9% of the strip width.
        Text(
            text = "E",
            modifier =
                Modifier.padding(start = maxWidth * 0.37859f, top = maxHeight * 0.1f),
            color = Charcoal,
            fontSize = 26.sp,
            fontWeight = FontWeight.W800
        )

        Image(
            painterResource(R.drawable.storage_icon),
            "storage",
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.387f, top = maxHeight * 0.1161538f)
                    .size(width = maxWidth * 0.0208877f, height = maxHeight * 0.2461538f)
        )

        // This bar repeats the first bar's size and vertical offset, so the second indicator lines
        // up with the first.
        CustomProgressBar(
            progress = progress,
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.414099f, top = maxHeight * 0.1461538f)
                    .size(width = maxWidth * 0.06475196f, height = maxHeight * 0.2153846f)
        )

        // Because height(60dp) comes before padding(top = 16dp), the 60dp includes the padding and
        // the row content gets 44dp, enough for the 42.67dp connection icon.
        Row(
            modifier =
                Modifier
                    .padding(start = maxWidth * 0.8365535f)
                    .height(60.dp)
                    .padding(top = 16.dp)
                    .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.connect_icon),
                contentDescription = "connect_icon",
                modifier = Modifier.size(width = 64.dp, height = 42.6667.dp),
                tint = Charcoal
            )

            Text(
                text = "SN123456",
                modifier = Modifier.padding(start = 10.dp),
                color = Color.White,
                fontSize = 28.sp
            )
        }
    }

/**
 * Unlike the other two lambdas this one has no receiver, so any composable context can run it.
 */
internal val helpInfoContentPreview: @Composable () -> Unit =
    @Composable {
        // Renders HelpInfoContent with isHandler set to false.
        HelpInfoContent(isHandler = false)
    }
