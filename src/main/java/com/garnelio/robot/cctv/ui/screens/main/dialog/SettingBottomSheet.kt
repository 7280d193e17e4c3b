/*
 * Shows a settings sheet over a full-screen scrim: tapping the scrim calls onDismiss, while the
 * sheet itself consumes taps. The selected tab lives in SettingViewModel. initialTab is written
 * into it, the tab row writes it on selection, and AnimatedContent reads it to choose the panel to
 * show. The whole tree is keyed on the configured language, so a language change rebuilds it. The
 * sheet's height, shape and paddings switch on whether the soft keyboard is visible.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.ui.components.CustomSettingsTabRow
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.ComponentsContent
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.ConnectionsSettingsPanel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.LocalizationSettingsPanel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.MaintenanceSettingsPanel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.PreferencesSettingsPanel
import com.garnelio.robot.cctv.ui.shapes.HandleCardShape
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.hjq.language.MultiLanguages
import org.koin.compose.viewmodel.koinViewModel

/**
 * 底部抽屉风格的设置容器：外层点击遮罩关闭，内层拦截点击避免穿透。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingBottomSheet(
    initialTab: SettingsTab = SettingsTab.Localization,
    model: SettingViewModel = koinViewModel(),
    onDismiss: () -> Unit
) {
    // Lifecycle-aware collection; only the language field of this state is read in this function.
    val state by model.configState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Reading this inset makes the function recompose when the keyboard shows or hides. With the
    // keyboard up, the sheet height drops from 1320dp to 1120dp, the tab row's top padding drops
    // from 255dp to 55dp, and the bottom padding drops from 200dp to 0dp.
    val imeVisible = WindowInsets.isImeVisible

    // Runs after the first composition and again only when initialTab changes. A tab the user
    // picks therefore survives recompositions unless the caller passes a different initialTab.
    LaunchedEffect(initialTab) {
        model.selectedTab = initialTab
    }

    // When the language changes, everything inside is disposed and rebuilt, which drops any
    // remembered state in the panels. updateAppLanguage runs before the content is composed.
    key(state.language) {
        MultiLanguages.updateAppLanguage(context)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss) // 点击遮罩关闭
        ) {

            // Vertical gradient from opaque DarkBlueGrey to half alpha.
            val bg = Brush.verticalGradient(
                colors = listOf(
                    DarkBlueGrey,
                    DarkBlueGrey.copy(alpha = 0.5f),
                )
            )
            // Modifier order matters here. The top padding comes before size, which offsets the
            // sheet 210dp down. The bottom padding comes after background, so it shrinks the
            // content area but not the painted card. For example, with the keyboard hidden the
            // card is 1320dp tall but content gets 1120dp. The empty clickable stops taps from
            // reaching the scrim's dismiss handler.
            Column(
                modifier = Modifier
                    .padding(top = 210.dp)
                    .size(1930.dp, if (imeVisible) 1120.dp else 1320.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        bg,
                        if (imeVisible) RoundedCornerShape(20.dp) else HandleCardShape(
                            180.dp, 220.dp, 0.7763f, 20.dp, 15.dp
                        )
                    )
                    .padding(bottom = if (imeVisible) 0.dp else 200.dp)
                    .clickable(onClick = {}), // 吞掉点击，避免穿透到遮罩
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The 1410dp width matches the AnimatedContent below, so the tabs and panels line
                // up. Selecting a tab writes the model field that AnimatedContent watches.
                CustomSettingsTabRow(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = if (imeVisible) 55.dp else 255.dp)
                        .size(1410.dp, 80.dp),
                    selectedTab = model.selectedTab,
                    onTabSelected = { tab ->
                        LogPlus.w("我来更新吗===>"+ tab.name)
                        model.selectedTab = tab
                    })
                // Moving to a tab with a higher ordinal slides Left; an equal or lower ordinal
                // slides Right. Entering and exiting content move the same way, each combining
                // slide and fade over 250ms.
                AnimatedContent(
                    targetState = model.selectedTab,
                    modifier = Modifier
                        .width(1410.dp)
                        .align(Alignment.CenterHorizontally)
                        .pointerInput(Unit) {
                            // 空的手势检测，避免拖动事件继续传播到父容器（遮罩层）
                            detectVerticalDragGestures { _, _ -> }
                        },
                    transitionSpec = {
                        val direction = if (targetState.ordinal > initialState.ordinal)
                            AnimatedContentTransitionScope.SlideDirection.Left
                        else
                            AnimatedContentTransitionScope.SlideDirection.Right
                        slideIntoContainer(direction, tween(250)) +
                                fadeIn(tween(250)) togetherWith
                                slideOutOfContainer(direction, tween(250)) +
                                fadeOut(tween(250))
                    },
                    label = "tab_content"
                ) { tab ->
                    when (tab) {
                        // Each SettingsTab value maps to exactly one panel, so a new tab value
                        // needs its own branch here.
                        SettingsTab.Localization -> LocalizationSettingsPanel()
                        SettingsTab.Connections -> ConnectionsSettingsPanel()
                        SettingsTab.Preferences -> PreferencesSettingsPanel()
                        SettingsTab.Maintenance -> MaintenanceSettingsPanel()
                        SettingsTab.Components -> ComponentsContent()
                    }
                }
            }
        }
    }
}
