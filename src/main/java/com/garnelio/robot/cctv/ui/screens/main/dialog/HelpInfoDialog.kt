/*
 * Draws a full-screen help overlay that labels the main screen's controls with display-only
 * buttons placed at fixed dp offsets. HelpInfoDialog reads a flag from the activity-scoped view
 * model. HelpInfoContent then layers four regions in one full-size box: a top band, a left column,
 * a right column and a bottom bar. The flag selects the background drawables, narrows the zoom and
 * lift strips, and decides whether the round control markers are drawn. A tap that no child takes
 * calls onDismiss. Every position is an absolute padding, so moving one element usually means
 * recomputing the offsets of the elements after it.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.garnelio.robot.cctv.ui.components.VerticalCapsuleProgressBar
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.BrightLime
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.MutedRed
import com.garnelio.robot.pipecrawler.ui.theme.OliveGreen
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.TealGreen
import org.koin.compose.viewmodel.koinActivityViewModel

/**
 * Resolves MainViewModel from the activity scope through Koin, so the overlay reads the same
 * instance the main screen uses. onDismiss defaults to a no-op.
 */
@Composable
fun HelpInfoDialog(model: MainViewModel = koinActivityViewModel(), onDismiss: () -> Unit = {}) {
    // The state flag is inverted before it is passed on: viewState.isHandler == true renders the
    // content with isHandler == false, which gives the wide strips and no control markers.
    val isHandler = !model.viewState.isHandler
    HelpInfoContent(isHandler = isHandler, onDismiss = onDismiss)
}
/**
 * Stateless entry point, shared by the dialog and the preview, so it can render without a view
 * model. Children are drawn in call order, so later regions paint over earlier ones where they
 * overlap.
 */
@Composable
fun HelpInfoContent(isHandler: Boolean, onDismiss: () -> Unit = {}) {
    // Any tap that no child consumes reaches this clickable and calls onDismiss. The LabelButtons
    // and the clickable distance panel consume their own taps, so pressing them does not close the
    // overlay.
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .clickable { onDismiss() }) {
        HelpTopStartComponent()
        HelpStartComponent(handler = isHandler)
        HelpEndComponent(bool = isHandler)
        // align is available because this call runs in the box's scope. The 1910dp bar is centered
        // horizontally and pinned to the bottom.
        HelpBottomComponent(
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun HelpTopStartComponent() {
    // Reserves a full-width 225dp band at the top. The start column begins at 150dp, so the two
    // overlap by 75dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(225.dp)
    ) {
        // helpTopStartContent runs inside this box's constraints scope, so it sees the 225dp
        // height as its bound.
        helpTopStartContent()
    }
}

/**
 * Declared on BoxScope, yet it uses no alignment and stays at the default top-start. handler
 * selects the background drawable and whether the round marker is drawn.
 */
@Composable
private fun BoxScope.HelpStartComponent(handler: Boolean) {
    // The outer box is 515dp wide, wider than the 300dp button column, so the 390dp marker fits
    // when placed 115dp from the start: 115 + 390 = 505, which is within 515.
    Box(
        modifier = Modifier
            .padding(start = 10.dp, top = 150.dp)
            .height(1390.dp)
            .width(515.dp),
        contentAlignment = Alignment.TopStart
    ) {
        //摄像功能按钮的背景
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(300.dp)
                .paint(
                    painterResource(id = if (!handler) R.drawable.start_handler_bg else R.drawable.start_bg),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.TopCenter,
        ) {
            /** 摄像功能按钮 */
            LabelButton(
                label = stringResource(R.string.help_camera_settings),
                colors = Pair(TealGreen, OliveGreen),
                modifier = Modifier
                    .padding(top = 10.dp)
                    .size(280.dp, 180.dp)
            )
            // The buttons are stacked by top padding inside one TopCenter box, not a Column. Each
            // 180dp button starts 190dp after the one before it (10, 200, 390, 580), leaving 10dp
            // gaps. Inserting a button means shifting every later offset.
            LabelButton(
                label = stringResource(R.string.help_macros),
                modifier = Modifier
                    .padding(top = 200.dp)
                    .size(280.dp, 180.dp)
            )
            LabelButton(
                label = stringResource(R.string.help_focus),
                modifier = Modifier
                    .padding(top = 390.dp)
                    .size(280.dp, 180.dp)
            )
            // The zoom strip after this button starts at 580 + 180 + 10 = 770. Being 421dp tall,
            // it ends at 1191, so the front/rear button follows at 1200 and ends at 1380, just
            // inside the 1390dp outer height.
            LabelButton(
                label = stringResource(R.string.help_illumination),
                modifier = Modifier
                    .padding(top = 580.dp)
                    .size(280.dp, 180.dp)
            )
            /** 放大、缩小 */
            ZoomDisPlay(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 10.dp, top = 770.dp),
                hasHandler = handler
            )
            /** 翻转前后摄 */
            LabelButton(
                label = stringResource(R.string.help_front_rear_camera),
                colors = Pair(TealGreen, OliveGreen),
                modifier = Modifier
                    .padding(top = 1200.dp)
                    .size(280.dp, 180.dp)
            )
        }
        // The marker is drawn only when handler is true, the same case in which ZoomDisPlay
        // narrows to 174.6dp and aligns its labels to the start.
        if (handler) {
            // The marker's absolute top is 150 + 785 = 935 and its center is 935 + 195 = 1130.
            // This matches the zoom strip's center, 150 + 770 + 210.5 = 1130.5, so the circle sits
            // level with the strip.
            ControlBottonDisplay(
                modifier = Modifier
                    .padding(start = 115.dp, top = 785.dp)
                    .size(390.dp, 390.dp)
                    .align(Alignment.TopStart)
            )
        }
    }
}


/**
 * A vertical strip with a label at the top, a capsule in the middle and a label at the bottom,
 * spread by SpaceBetween. hasHandler false gives a 280dp width, centered labels and
 * zoom_handler_bg. hasHandler true gives 174.6dp, start-aligned labels and zoom_bg.
 */
@Composable
fun ZoomDisPlay(
    modifier: Modifier = Modifier,
    hasHandler: Boolean = false
) {
    Column(
        modifier = modifier
            .then(
                if (!hasHandler)
                    Modifier.size(280.dp, 421.dp)
                else
                    Modifier.size(174.6.dp, 421.dp)
            )
            .paint(
                painterResource(if (hasHandler) R.drawable.zoom_bg else R.drawable.zoom_handler_bg),
                contentScale = ContentScale.FillBounds
            ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Padding is applied before size, so this slot measures 125 by 121.67dp including padding.
        // No wrapContentSize is applied, so the text starts at the top-left of its 110dp box.
        Text(
            text = stringResource(id = R.string.help_zoom_in),
            fontWeight = FontWeight.ExtraBold,
            color = Color.White,
            fontSize = 28.sp,
            modifier = Modifier
                .padding(top = 15.dp, start = 15.dp)
                .size(110.dp, 106.67.dp)
                .align(if (!hasHandler) Alignment.CenterHorizontally else Alignment.Start)
        )
        // Progress is fixed at 0.5. The three children take 121.67 + 136 + 121 = 378.67dp of the
        // 421dp column, so SpaceBetween leaves about 21.2dp in each of the two gaps.
        VerticalCapsuleProgressBar(
            modifier = Modifier
                .padding(start = 12.dp)
                .size(16.dp, 136.dp),
            progress = 0.5f
        )
        // Here align and padding come before size, giving a 125 by 121dp slot.
        // wrapContentSize(BottomStart) pins the text to the bottom-left of its 110 by 106dp box,
        // the opposite corner from the zoom-in label.
        Text(
            text = stringResource(id = R.string.help_zoom_out),
            fontWeight = FontWeight.ExtraBold,
            color = Color.White,
            fontSize = 28.sp,
            modifier = Modifier
                .align(if (!hasHandler) Alignment.CenterHorizontally else Alignment.Start)
                .padding(start = 15.dp, bottom = 15.dp)
                .size(110.dp, 106.dp)
                .wrapContentSize(Alignment.BottomStart)
        )
    }
}

/**
 * The round marker drawn beside the zoom and lift strips. It defaults to home_label with
 * TealGreen/BrightLime. The end column passes stop_label with OliveGreen/TealGreen instead.
 */
@Composable
fun ControlBottonDisplay(
    modifier: Modifier = Modifier,
    text: String = stringResource(R.string.home_label),
    colors: Pair<Color, Color> = Pair(TealGreen, BrightLime),
) {
    // RoundedCornerShape(50) means 50 percent corners, so a square size yields a circle. The
    // transparent fill leaves only the 5dp translucent white ring visible over the backgrounds.
    Surface (
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = Color.Transparent, // 透明背景
        border = BorderStroke(5.dp, Color(0x33FFFFFF)) // 边框
    ){
        // The ConstraintLayout fills the surface, and ControlBottonConstraints receives the color
        // pair and text inside its constraint scope.
        ConstraintLayout (modifier = Modifier.fillMaxSize()) {
            ControlBottonConstraints(colors,text)
        }
    }
}

/**
 * Mirror of the start component on the right edge. bool plays the same role as handler: true
 * selects group_end_bg, the narrow lift strip and the stop marker.
 */
@Composable
private fun BoxScope.HelpEndComponent(bool: Boolean) {
    // Height follows the parent through fillMaxHeight instead of the fixed 1390dp used on the
    // start side. align(TopEnd) plus contentAlignment TopEnd make the inner elements hug the right
    // edge unless they override it.
    Box(
        modifier = Modifier
            .padding(end = 10.dp)
            .fillMaxHeight()
            .width(515.dp)
            .align(Alignment.TopEnd),
        contentAlignment = Alignment.TopEnd
    ) {

        // A 280 by 145dp distance panel at top 175. Its empty clickable consumes taps, so tapping
        // the panel does not dismiss the overlay.
        Column(
            modifier = Modifier
                .padding(top = 175.dp, end = 10.dp)
                .size(280.dp, 145.dp)
                .paint(
                    painterResource(id = R.drawable.main_kuang_bg),
                    contentScale = ContentScale.FillBounds
                )
                .clickable {},
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            /** 相对距离 Label*/
            Text(
                text = stringResource(id = R.string.distance2_label),
                color = Color.White,
                fontSize = 48.sp,
            )
            /** 相对距离 Icon*/
            Icon(
                painter = painterResource(R.drawable.relative_dis_icon),
                contentDescription = "absDist",
                tint = OliveGreen
            )
        }

        // The column starts at 340 = 175 + 145 + 20, below the distance panel. It keeps the same
        // 190dp rhythm as the start side: buttons at 10, 200 and 390, then the lift strip at 580.
        Box(
            modifier = Modifier
                .padding(top = 340.dp)
                .height(1200.dp)
                .width(300.dp)
                .paint(
                    painterResource(id = if (bool) R.drawable.group_end_bg else R.drawable.end_handler_bg),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.TopCenter
        ) {
            /** 收放电缆 */
            LabelButton(
                label = stringResource(R.string.help_reel),
                colors = Pair(OliveGreen, BrightLime),
                modifier = Modifier
                    .padding(top = 10.dp)
                    .size(280.dp, 180.dp)
            )
            // The lift strip at 390 + 180 + 10 = 580 ends at 1001. The cruise button is placed at
            // 1010 and ends at 1190, inside the 1200dp column.
            LabelButton(
                label = stringResource(R.string.help_sonde),
                colors = Pair(OliveGreen, TealGreen),
                modifier = Modifier
                    .padding(top = 200.dp)
                    .size(280.dp, 180.dp)
            )
            /** 测量 */
            LabelButton(
                label = stringResource(R.string.help_measure),
                colors = Pair(OliveGreen, TealGreen),
                modifier = Modifier
                    .padding(top = 390.dp)
                    .size(280.dp, 180.dp)
            )
            /** 升降 */
            LiftDisplay(
                modifier = Modifier
                    .padding(top = 580.dp, end = 10.dp)
                    .align(Alignment.TopEnd),
                hasHandler = bool
            )

            /** 巡航 开/关 */
            LabelButton(
                label = stringResource(R.string.help_cruise_on_off),
                colors = Pair(OliveGreen, TealGreen),
                modifier = Modifier
                    .padding(top = 1010.dp)
                    .size(280.dp, 180.dp)
            )
        }

        // The stop marker is shown only when bool is true, the same case that narrows LiftDisplay
        // to 175dp.
        if (bool) {
            // Its own TopStart alignment overrides the box's TopEnd content alignment. The
            // absolute top is 935, as on the start side, so its center of 1130 lines up with the
            // lift strip, which spans 920 to 1341.
            ControlBottonDisplay(
                modifier = Modifier
                    .padding(start = 10.dp, top = 935.dp)
                    .size(390.dp)
                    .align(Alignment.TopStart),
                text = stringResource(R.string.stop_label),
                colors = Pair(OliveGreen, TealGreen)
            )
        }
    }
}

/**
 * Mirrors ZoomDisPlay toward the end edge, with end paddings and End alignment. Unlike
 * ZoomDisPlay, hasHandler defaults to true, which gives the 175dp width and head_de_bg.
 */
@Composable
fun LiftDisplay(
    modifier: Modifier = Modifier,
    hasHandler: Boolean = true
) {
    Column(
        modifier = modifier
            .then(
                if (!hasHandler)
                    Modifier.size(280.dp, 421.dp)
                else
                    Modifier.size(175.dp, 421.dp)
            )
            .paint(
                painterResource(if (hasHandler) R.drawable.head_de_bg else R.drawable.head_handler_bg),
                contentScale = ContentScale.FillBounds
            ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.End
    ) {
        // align comes first and padding before size, so the slot is 125 by 121.67dp.
        // wrapContentSize(TopEnd) pushes the text to the top-right of its 110dp box.
        Text(
            text = stringResource(id = R.string.help_lift_up),
            fontWeight = FontWeight.ExtraBold,
            color = Color.White,
            fontSize = 28.sp,
            modifier = Modifier
                .align(if (!hasHandler) Alignment.CenterHorizontally else Alignment.End)
                .padding(top = 15.dp, end = 15.dp)
                .size(110.dp, 106.67.dp)
                .wrapContentSize(Alignment.TopEnd)
        )
        // With the column aligned to End, the 12dp end padding keeps the capsule near the right
        // edge, mirroring the start padding in ZoomDisPlay.
        VerticalCapsuleProgressBar(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(16.dp, 136.dp),
            progress = 0.5f
        )
        Text(
            text = stringResource(id = R.string.help_lift_down),
            fontWeight = FontWeight.ExtraBold,
            color = Color.White,
            fontSize = 28.sp,
            modifier = Modifier
                .align(if (!hasHandler) Alignment.CenterHorizontally else Alignment.End)
                .padding(end = 15.dp, bottom = 15.dp)
                .size(110.dp, 106.dp)
                .wrapContentSize(Alignment.BottomEnd)
        )
    }
}

/**
 * The bottom bar holds two grouped backgrounds measured from the left, three buttons measured from
 * the right, and two text lines along the bottom edge.
 */
@Composable
private fun HelpBottomComponent(modifier: Modifier = Modifier) {
    // The content alignment is TopStart, so both groups occupy 0 to 200dp vertically. The texts
    // sit bottom-aligned with 10dp padding in the 60dp left below them. The project name's right
    // edge lands at 1910 − 1100 = 810 from the left, and the version label starts at 1380.
    Box(modifier = modifier.size(1910.dp, 260.dp), contentAlignment = Alignment.TopStart) {
        // This group is 770dp wide. Four 180dp buttons at starts 10, 200, 390 and 580 end at 760,
        // leaving a 10dp margin at each end.
        Box(
            modifier = Modifier
                .size(770.dp, 200.dp)
                .paint(
                    painterResource(id = R.drawable.botton_bg1),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            /** 录像 */
            LabelButton(
                label = stringResource(R.string.help_record),
                colors = Pair(MutedRed, TealGreen),
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(180.dp)
            )
            /** 拍照 */
            LabelButton(
                label = stringResource(R.string.help_capture_image),
                colors = Pair(MutedRed, TealGreen),
                modifier = Modifier
                    .padding(start = 200.dp)
                    .size(180.dp)
            )
            /** 配置图标 */
            LabelButton(
                label = stringResource(R.string.help_settings),
                colors = Pair(MutedRed, TealGreen),
                modifier = Modifier
                    .padding(start = 390.dp)
                    .size(180.dp)
            )
            /** 媒体文件管理 */
            LabelButton(
                label = stringResource(R.string.help_media_gallery),
                colors = Pair(MutedRed, TealGreen),
                modifier = Modifier
                    .padding(start = 580.dp)
                    .size(180.dp)
            )
        }
        // Starts at 780 = 770 + 10, one gap after the first group. Its 390dp width holds two
        // buttons, ending at 200 + 180 = 380.
        Box(
            modifier = Modifier
                .padding(start = 780.dp)
                .size(390.dp, 200.dp)
                .paint(
                    painterResource(id = R.drawable.bottom_bg2),
                    contentScale = ContentScale.FillBounds
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            LabelButton(
                label = stringResource(R.string.help_text_overlay),
                colors = Pair(BlueGrey, TealGreen),
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(180.dp)
            )
            // The right-hand buttons that follow are measured from the end edge. End paddings of
            // 0, 190 and 380 place them at 1730–1910, 1540–1720 and 1350–1530 from the left, 10dp
            // below the top.
            LabelButton(
                label = stringResource(R.string.help_projects),
                colors = Pair(BlueGrey, TealGreen),
                modifier = Modifier
                    .padding(start = 200.dp)
                    .size(180.dp)
            )
        }

        /** 全屏图标 */LabelButton(
        label = stringResource(R.string.help_full_screen),
        colors = Pair(DarkBlueGrey, TealGreen),
        modifier = Modifier
            .padding(top = 10.dp)
            .size(180.dp)
            .align(Alignment.TopEnd)
    )

        /** 显示图标 */LabelButton(
        label = stringResource(R.string.help_show_icons),
        colors = Pair(DarkBlueGrey, TealGreen),
        modifier = Modifier
            .padding(top = 10.dp, end = 190.dp)
            .size(180.dp)
            .align(Alignment.TopEnd)
    )
        /** 设置图标 */
        LabelButton(
            label = stringResource(R.string.help_settings),
            colors = Pair(DarkBlueGrey, TealGreen),
            modifier = Modifier
                .padding(top = 10.dp, end = 380.dp)
                .size(180.dp)
                .align(Alignment.TopEnd)
        )

        /** 项目名称占位符 */
        Text(
            text = stringResource(R.string.project_name_placeholder),
            color = BlueGrey,
            fontSize = 30.sp,
            modifier = Modifier
                .padding(end = 1100.dp, bottom = 10.dp)
                .align(Alignment.BottomEnd)
        )

        /** 应用版本标签 */
        Text(
            text = stringResource(R.string.app_version_label, "1.2.345"),
            color = BlueGrey,
            fontSize = 30.sp,
            modifier = Modifier
                .padding(start = 1380.dp, bottom = 10.dp)
                .align(Alignment.BottomStart)
        )

    }
}

/**
 * A display-only button: onClick does nothing, but the button still consumes the tap, so the
 * dismiss handler behind it is not triggered. The container color comes from colors.first, and the
 * font size defaults to 26sp.
 */
@Composable
private fun LabelButton(
    label: String,
    colors: Pair<Color, Color> = Pair(TealGreen, OliveGreen),
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 26.sp
) {
    Button(
        onClick = {},
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.first,   // 按钮背景色
            contentColor = Color.White    // 按钮内文字颜色
        )
    ) {
        // The label text is centered with a 34sp line height, so labels that wrap to two lines
        // stay evenly spaced inside the 180dp buttons.
        Text(
            text = label,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp
        )
    }
}

/**
 * A 140 by 100dp rounded box with an 8 percent white background. The vertical padding is applied
 * outside the size, so it occupies 130dp of height.
 */
@Composable
private fun ZoomLabel(text: String) {
    Box(
        modifier = Modifier
            .padding(vertical = 15.dp)
            .size(140.dp, 100.dp)
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A solid 170dp circle over a halo of the same color at 20 percent alpha. The halo's size comes
 * only from the caller's modifier. Without a size there, the halo wraps to 170dp and stays hidden
 * under the inner circle.
 */
@Composable
private fun JoystickLabel(label: String, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(color.copy(alpha = 0.2f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(170.dp)
                .background(color, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * size.first is the width and size.second is the height. The body reads nothing from the
 * BoxWithConstraintsScope receiver; the receiver only restricts where the function can be called.
 */
@Composable
private fun BoxWithConstraintsScope.HelpInlineLabel(
    text: String,
    size: Pair<Dp, Dp>,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(size.first, size.second)
            .background(BlueGrey.copy(alpha = 0.55f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Calls HelpInfoContent directly with isHandler true, so the preview needs no Koin-resolved view
 * model and shows the narrow strips with both control markers.
 */
@Composable
@Preview
private fun HelpInfoDialogPreview() {
    PipeCrawlerTheme {
        HelpInfoContent(isHandler = true)
    }
}
