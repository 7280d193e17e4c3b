/*
 * Drives the joystick composable with touch input. A drag from the centre to the right edge must
 * send an event with x near 1 and action 4, and releasing must end with a zero event. A tap with
 * no movement counts as a centre click instead of a drag.
 */
package com.garnelio.robot.cctv.ui.components

import android.app.Application
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.ui.showContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ControlBottonTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun dragDrivesAndReleaseStopsAndCentreTapClicks() {
        val events = mutableListOf<GenericEvent>()
        var centreClicks = 0
        showContent {
            // A 390 dp square gives the drag a known span from centre to edge.
            ControlBotton(
                modifier = Modifier.size(390.dp).testTag("stick"),
                onCenterClick = { centreClicks++ },
                onAction = { events += it },
            )
        }
        rule.onNodeWithTag("stick").performTouchInput {
            down(center)
            moveTo(centerRight)
            up()
        }
        // Reaching the right edge pushes x above 0.9.
        assertTrue(events.any { it.x > 0.9f && it.action == 4 })
        // The release sends GenericEvent(0f, 0f) as the last event, so the stick stops.
        assertEquals(GenericEvent(0f, 0f), events.last())
        // A drag that started at the centre does not count as a click.
        assertEquals(0, centreClicks)

        rule.onNodeWithTag("stick").performTouchInput { down(center); up() }
        assertEquals(1, centreClicks)
    }
}
