package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.ui.screens.main.dialog.MeasureHost
import com.garnelio.robot.pipecrawler.R
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MeasurePopupTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val host = MeasureHost(rule)

    @After
    fun tearDown() {
        host.close()
        stopKoin()
    }

    @Test
    fun gridAndLaserToggleAndEachMeasureDialogOpens() {
        host.open()
        val sdk = CctvUtil.getInstance()
        // help (closes), grid, laser, water level, diameter, deformation, ellipse, crack, loss area
        var buttons = host.measurePopup()
        buttons[1].performClick()
        host.until { host.config.currConfig.videoGridEnabled }
        buttons[1].performClick()
        host.until { !host.config.currConfig.videoGridEnabled }
        buttons[2].performClick()
        host.until { sdk.device.laserPowerState == 1 && host.cctv.laserState == 1 }
        buttons[2].performClick()
        host.until { sdk.device.laserPowerState == 0 && host.cctv.laserState == 0 }

        val dialogs = listOf(
            3 to R.string.best_results,
            5 to R.string.measure_deformation_rate_remind,
            6 to R.string.measure_ovality_remind,
            7 to R.string.obtain_laser_coordinates,
            8 to R.string.measure_loss_area_remind,
        )
        for ((index, text) in dialogs) {
            buttons = host.measurePopup()
            buttons[index].performClick()
            host.until { host.shows(host.app.getString(text)) }
            rule.onAllNodes(hasContentDescription("close")).onFirst().performClick()
            host.until { !host.shows(host.app.getString(text)) }
        }
        buttons = host.measurePopup()
        buttons[4].performClick()
        host.until { rule.onAllNodes(hasContentDescription("crawler")).fetchSemanticsNodes().isNotEmpty() }
    }
}
