package com.garnelio.robot.cctv.ui.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each measure tool from a captured frame and the points set on it to the saved result image and its number. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MeasureStatesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun frame() = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }

    private fun assertSaved(save: (String) -> Boolean) {
        val path = tmp.newFile("result.jpg").absolutePath
        assertTrue(save(path))
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(1920, saved.width)
        assertEquals(1080, saved.height)
    }

    @Test
    fun waterLevelFromThreePointsOnThePipe() {
        val state = WaterLevelMeasureState()
        state.setBitmap(frame())
        var confirmed = -1
        state.addPoint(Offset(660f, 540f))
        state.addPoint(Offset(960f, 240f))
        state.addPoint(Offset(1260f, 540f)) { confirmed = it }
        // the first point is the water line, at the circle's centre height
        assertEquals(50, confirmed)
        assertSaved { state.saveToFile(it, state.imgW, state.imgH) }
    }

    @Test
    fun crackLengthScaledByTheLaserPoints() {
        val state = CrackMeasureState()
        state.setBitmap(frame())
        state.handles[0] = Offset(800f, 400f)
        state.handles[1] = Offset(900f, 400f)
        state.captureLaserPoints(63f)
        state.startDraggingHandle(1)
        state.updateDraggingPoint(Offset(1000f, 400f))
        // 200 px of crack against 100 px between laser points 63 mm apart
        assertTrue(state.measureCrack(63f))
        assertEquals("126.00mm", state.resultText)
        assertSaved { state.saveToFile(it, state.imgW, state.imgH) }
    }

    @Test
    fun deformationOfTheRingAfterAControlPointIsDragged() {
        val state = DeformationMeasureState()
        state.setBitmap(frame())
        state.measure()
        val round = state.resultPercent
        // pull the control point at 0 degrees (x = 960 + 270) a fifth of the radius inwards
        state.draggingIndex = 0
        state.updateDraggingPoint(Offset(960f + 216f, 540f))
        assertFalse(state.hasResult)
        assertTrue(state.measure())
        assertTrue(state.resultPercent > round + 10f)
        assertSaved { state.saveToFile(it, state.imgW, state.imgH) }
    }

    @Test
    fun lossAreaOfThePolygonForTheTypedDiameter() {
        val state = LossAreaMeasureState()
        state.setBitmap(frame())
        // ring radius 270 px = 1000 mm / 2, so a 270 px square is 500 mm x 500 mm
        listOf(Offset(900f, 600f), Offset(1170f, 600f), Offset(1170f, 870f), Offset(900f, 870f)).forEach(state::addLossPoint)
        assertTrue(state.measure(1000.0))
        assertEquals("0.25㎡", state.resultText)
        assertSaved { state.saveToFile(it, state.imgW, state.imgH) }
    }
}
