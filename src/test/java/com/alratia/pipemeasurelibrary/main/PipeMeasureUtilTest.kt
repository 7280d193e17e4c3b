package com.alratia.pipemeasurelibrary.main

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.alratia.pipemeasurelibrary.bean.Point
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Vector
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class PipeMeasureUtilTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val pipe = PipeMeasureUtil.iniPipeMeasure()

    /** A frame with the two laser spots [spacing] px apart, saved as the capture is. */
    private fun laserPhoto(name: String, spacing: Int): String {
        val bmp = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        val red = Paint().apply { color = Color.RED }
        Canvas(bmp).apply {
            drawCircle(960f - spacing / 2f, 540f, 8f, red)
            drawCircle(960f + spacing / 2f, 540f, 8f, red)
        }
        return File(tmp.root, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) } }.absolutePath
    }

    @Test
    fun diameterFromTheLaserSpotsOfThreeShots() {
        val yaml = File(tmp.root, "HH_200w.yaml")
        ApplicationProvider.getApplicationContext<Application>().assets.open("opencv/HH_200w.yaml").use { input ->
            yaml.outputStream().use { input.copyTo(it) }
        }
        pipe.initMeasure(yaml.absolutePath)
        val paths = Vector(listOf(laserPhoto("a.jpg", 100), laserPhoto("b.jpg", 100), laserPhoto("c.jpg", 100)))
        // every wall 1371 px * 63 mm / 100 px away from the camera: a centred pipe
        assertEquals(2 * 1371.0 * 63 / 100, pipe.measurePipeDiameter(paths, 63.0), 2.0)
        val red = pipe.measurePipeDiameterRedPoint
        assertEquals(6, red.size)
        assertEquals(910.0, red[0].x, 1.0)
        assertEquals(1010.0, red[1].x, 1.0)
    }

    @Test
    fun geometryRules() {
        // calibration gives the camera tilt, never the 0.0 that stops the measure set-up
        assertEquals(29.05, pipe.calibrateCameraView(36.0, 20.0), 0.01)
        // the centre moves by the offsets in halves of the image
        val centre = pipe.calculateCenter(270.0, 10, 0.5, 1920, 1080, 29.0, 0.1, -0.2)
        assertEquals(1056.0, centre.x, 1e-9)
        assertEquals(432.0, centre.y, 1e-9)
        // guide rings share that centre and shrink along the pipe
        val guides = pipe.GenerateGuides(0.1, -0.2, 10, 0.5, 1920, 1080, 29.0)
        assertEquals(10, guides.size)
        assertEquals(540.0, guides[0].r, 1e-9)
        assertEquals(270.0, guides[2].r, 1e-9)
        assertEquals(1056.0, guides[9].x, 1e-9)
        // a round contour has no deformation; one flattened by a tenth has 10 %
        fun ring(ry: Double) = Vector((0 until 36).map { i ->
            val a = Math.toRadians(i * 10.0)
            Point((960 + 200 * cos(a)).toInt(), (540 + ry * sin(a)).toInt())
        })
        assertEquals(0.0, pipe.measureLocalDeformation(ring(200.0), 200.0), 0.01)
        assertEquals(0.1, pipe.measureLocalDeformation(ring(180.0), 200.0), 0.01)
    }
}
