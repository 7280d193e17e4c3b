package com.garnelio.robot.pipecrawler.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Shows a decoded stream: the decoder draws into a [SurfaceTexture] bound to an external GL
 * texture, and the GL thread draws that texture onto this view, scaled by [scaleType].
 * Each new decode Surface goes to [onDecodeTarget] once the view has a size.
 */
class RtspGlSurfaceView(context: Context) : GLTextureView(context) {

    enum class ScaleType { CENTER_CROP }

    var scaleType = ScaleType.CENTER_CROP

    /** Runs on the GL thread with the Surface the decoder should draw into. */
    @Volatile var onDecodeTarget: (OwnedPlaybackTarget<Surface>) -> Unit = {}

    @Volatile private var videoWidth = 0
    @Volatile private var videoHeight = 0

    private val decodeTexture = CurrentDecodeResource<SurfaceTexture>()
    private val handoff = OwnedDecodeTargetHandoff<SurfaceTexture, Surface>(
        configure = { texture, width, height -> texture.setDefaultBufferSize(width, height) },
        deliver = { target -> onDecodeTarget(target) },
    )

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        setVideoResolution(width, height)
        requestRender()
    }

    /**
     * Reads the picture as drawn, scaled to [width]×[height], on the GL thread; null before the
     * view has a surface.
     */
    fun capture(width: Int, height: Int, onCaptured: (Bitmap?) -> Unit) {
        queueEvent { onCaptured(renderer.readFrame(width, height)) }
    }

    private val renderer = object : GLSurfaceView.Renderer {
        private var program = 0
        private var viewWidth = 0
        private var viewHeight = 0
        private val texMatrix = FloatArray(16)
        private val positions = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
        private val texCoords = floatBuffer(FloatArray(8))

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            program = buildProgram()
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // A new GL context needs a new texture, so the decoder gets a new Surface.
            val texture = SurfaceTexture(ids[0])
            texture.setOnFrameAvailableListener { if (decodeTexture.owns(it)) requestRender() }
            val surface = Surface(texture)
            decodeTexture.replace(texture)
            handoff.replace(texture, OwnedPlaybackTarget(surface) {
                surface.release()
                texture.release()
            })
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            viewWidth = width
            viewHeight = height
            GLES20.glViewport(0, 0, width, height)
            handoff.onSizeChanged(width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            val texture = decodeTexture.value ?: return
            texture.updateTexImage()
            texture.getTransformMatrix(texMatrix)

            // CENTER_CROP keeps the video's aspect and cuts the sides that overhang the view.
            var cropX = 1f
            var cropY = 1f
            if (scaleType == ScaleType.CENTER_CROP && videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
                val videoAspect = videoWidth.toFloat() / videoHeight
                val viewAspect = viewWidth.toFloat() / viewHeight
                if (videoAspect > viewAspect) cropX = viewAspect / videoAspect else cropY = videoAspect / viewAspect
            }
            val u0 = (1f - cropX) / 2f
            val v0 = (1f - cropY) / 2f
            texCoords.put(floatArrayOf(u0, v0, 1f - u0, v0, u0, 1f - v0, 1f - u0, 1f - v0)).position(0)

            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "aPosition")
            val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions)
            GLES20.glEnableVertexAttribArray(texCoord)
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        fun readFrame(width: Int, height: Int): Bitmap? {
            if (viewWidth <= 0 || viewHeight <= 0) return null
            // The back buffer is undefined after a swap, so the current picture is drawn again.
            onDrawFrame(null)
            val pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            val drawn = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            drawn.copyPixelsFromBuffer(pixels)
            // GL rows start at the bottom.
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val matrix = Matrix().apply {
                setScale(width.toFloat() / viewWidth, -height.toFloat() / viewHeight)
                postTranslate(0f, height.toFloat())
            }
            Canvas(frame).drawBitmap(drawn, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
            drawn.recycle()
            return frame
        }
    }

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handoff.closePending()
        decodeTexture.clear()
    }

    private companion object {
        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            }
        """
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """

        fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(values).apply { position(0) }

        fun buildProgram(): Int {
            val program = GLES20.glCreateProgram()
            for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER to FRAGMENT_SHADER)) {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source.trimIndent())
                GLES20.glCompileShader(shader)
                GLES20.glAttachShader(program, shader)
            }
            GLES20.glLinkProgram(program)
            return program
        }
    }
}
