/*
 * Drives the main screen through MainScreenHost against a LoopbackCamera under Robolectric with
 * native graphics, on a 2560 x 1600 dp mdpi screen so dp and px are the same number. Each test
 * opens the screen, usually takes control, then opens a popup or control by its help label and
 * acts with clicks, raw touches or gamepad events. It then waits with host.until until the camera,
 * the config or the drawn pixels follow. The camera's JSON is read and written here only inside
 * synchronized(camera) blocks. The host is closed after every test.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.ui.screens.main.MainScreenHost
import com.garnelio.robot.cctv.ui.screens.main.topWindowBitmap
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.BrightTeal
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.GenericEvent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-mdpi")
class MainScreenPopupsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val camera = LoopbackCamera()
    /**
     * Built from the rule and the camera as the test instance is made, so each test gets its own
     * host and camera.
     */
    private val host = MainScreenHost(rule, camera)

    @After
    fun tearDown() = host.close()

    /**
     * Restricting matches to popup descendants keeps same-described buttons on the main screen out
     * of the result.
     */
    private fun popupNodes(description: String) = rule.onAllNodes(hasContentDescription(description) and hasAnyAncestor(isPopup()))

    private fun popup() = rule.onAllNodes(isPopup()).onFirst()

    /**
     * org.json's getJSONObject throws if "roadway" or [key] is missing, which fails the test
     * instead of returning null.
     */
    private fun roadway(key: String) = synchronized(camera) { camera.hyVideoIn.getJSONObject("roadway").getJSONObject(key) }

    /** The colour of the popup window at its (x, y) dp (mdpi: px). */
    private fun popupPixel(x: Int, y: Int): Int = topWindowBitmap().getPixel(x, y)

    @Test
    fun cameraConfigPopupReadsWhiteBalanceAndExposureFromTheCameraAndSetsThem() {
        // Set before the screen opens, so the popup has to read these values from the camera. From
        // rgb [70, 50, 30] the red gain becomes 70 and the blue gain 30, and the iris of 6 becomes
        // the aperture.
        synchronized(camera) {
            camera.hyVideoIn.getJSONObject("roadway").put("whiteBalance", JSONObject("""{"mode":"custom","custom":{"rgb":[70,50,30]}}"""))
            camera.hyVideoIn.getJSONObject("roadway").put("exposure", JSONObject("""{"mode":"manual","gain":40,"iris":6,"shutter":"1/25"}"""))
        }
        host.open().takeControl()
        host.click(R.string.help_camera_settings)
        host.until { host.config.currConfig.run { !isWhiteBalanceAutoed && redGain == 70 && blueGain == 30 } }
        host.until { host.config.currConfig.run { !isExposureAutoed && gain == 40 && aperture == 6 } }

        // The first toggle is white balance auto and the second exposure auto. Each is checked on
        // the camera's mode and then on the config, so both directions of the sync are covered.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        host.until { roadway("whiteBalance").getString("mode") == "auto" }
        host.until { host.config.currConfig.isWhiteBalanceAutoed }
        rule.onAllNodes(isToggleable())[1].performClick()
        host.until { roadway("exposure").getString("mode") == "auto" }
        host.until { host.config.currConfig.isExposureAutoed }
    }

    @Test
    fun focusPopupFarNearAndAutoReachTheCameraAndAfFollowsTheConfig() {
        host.open { copy(isFocusAuto = true) }.takeControl()
        host.click(R.string.help_focus)
        // The far and near buttons have no semantics of their own: touched where they are drawn,
        // 160 dp squares at (340, 380) and (340, 720) dp of the popup
        popup().performTouchInput { click(Offset(420f, 460f)) }
        // The touches hit the squares' centres: 340 + 80 = 420 across, with 380 + 80 = 460 for far
        // and 720 + 80 = 800 for near.
        host.until { camera.hyFocus == 510 }
        popup().performTouchInput { click(Offset(420f, 800f)) }
        host.until { camera.hyFocus == 500 }

        // AF button: 160 dp square at (340, 550) dp of the popup's panel column
        assertEquals(BrightTeal.toArgb(), popupPixel(420, 556))
        // Pixel (420, 556) lies inside the AF square, which starts at y 550. Its colour going from
        // BrightTeal to MutedTeal shows the drawn state following the config after focus leaves
        // auto.
        popupNodes("mainBtn_ICON").onFirst().performClick()
        host.until { roadway("focus").getString("mode") == "semiautomatic" && !host.config.currConfig.isFocusAuto }
        host.until { popupPixel(420, 556) == MutedTeal.toArgb() }
    }

    @Test
    fun gamepadZoomMovesTheCameraAndTheZoomBarFollows() {
        host.open().takeControl()
        val gamepad = GlobalContext.get().get<GamepadManager>()
        // A hat value of y = 1 is held until the zoom ratio passes 100, then released with (0, 0).
        gamepad.sendHatJoystickEvents(GenericEvent(0f, 1f))
        host.until { camera.hyZoomRation > 100 }
        gamepad.sendHatJoystickEvents(GenericEvent(0f, 0f))
        // The gamepad's zoom is the camera ratio over 100; for example, a ratio of 150 gives 1.5f.
        host.until { gamepad.stateProvider!!().zoom == camera.hyZoomRation / 100f }
    }

    @Test
    fun liftUpSlidOffTheButtonStopsTheLift() {
        host.open().takeControl()
        // The centre is taken from the label's bounds so the raw press lands on the lift-up
        // button.
        val lift = rule.onNodeWithText(host.app.getString(R.string.help_lift_up)).fetchSemanticsNode().boundsInRoot.center
        // The pointer goes down on the button and moves 600 px left off it before it is released.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { down(lift); moveTo(lift - Offset(600f, 0f)); up() }
        val height = { CctvUtil.getInstance().device.craneHeight }
        // The height is sampled after one second and again after another; equal samples mean the
        // lift no longer moves.
        host.runFor(1000)
        val stopped = height()
        host.runFor(1000)
        assertEquals(stopped, height())
    }

    @Test
    fun headRotationPopupTurnsTheHeadAndATapOutsideClosesIt() {
        host.open().takeControl()
        host.click(R.string.help_macros)
        // The panel's large button (closes), then 90°, 0° and 270°
        val buttons = popupNodes("Button Icon")
        // Index 0 is the large button that closes the panel, so the angles start at index 1.
        buttons[1].performClick()
        host.until { host.cctv.ptzRollAngle == 90f }
        buttons[3].performClick()
        host.until { host.cctv.ptzRollAngle == 270f }
        buttons[2].performClick()
        host.until { host.cctv.ptzRollAngle == 0f }

        popup().performTouchInput { click(Offset(1500f, 1000f)) }
        host.until { true }
        // No popup node may remain after the tap at (1500, 1000), which lies outside the panel.
        rule.onAllNodes(isPopup()).assertCountEquals(0)
    }

    @Test
    fun helpLabelsCloseAndOpenFromTheInfoButton() {
        host.open()
        val fullScreen = host.app.getString(R.string.help_full_screen)
        // The position is read before the first click because that click hides the label, leaving
        // no text to find the node by later.
        val info = rule.onNodeWithText(host.app.getString(R.string.help_show_icons)).fetchSemanticsNode().boundsInRoot.center
        host.click(R.string.help_show_icons)
        host.until { !host.config.currConfig.isDescription && rule.onAllNodesWithText(fullScreen).fetchSemanticsNodes().isEmpty() }

        // The second click goes to the stored position on the root and turns the labels back on.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { click(info) }
        host.until { host.config.currConfig.isDescription }
        host.until { rule.onAllNodesWithText(fullScreen).fetchSemanticsNodes().isNotEmpty() }
    }
}
