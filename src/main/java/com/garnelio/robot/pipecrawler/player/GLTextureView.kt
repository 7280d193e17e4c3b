/*
 * Drives a GLSurfaceView.Renderer into this TextureView's SurfaceTexture from one HandlerThread
 * that owns all EGL state. The SurfaceTexture callbacks post work to that thread. When a texture
 * becomes available, initGl sets up the display, config, context and window surface and calls the
 * renderer. Size and video-resolution changes rebuild only the window surface. Destruction removes
 * the surface, and removes the context too unless preserveEGLContextOnPause is set. requestRender
 * merges requests into one posted frame, and computeBufferSize decides the buffer size that every
 * path gives the renderer.
 */
package com.garnelio.robot.pipecrawler.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.util.concurrent.CountDownLatch

/**
 * A [TextureView] that can render using OpenGL ES.
 *
 * @note Currently it supports only one [GLSurfaceView.Renderer].
 */
open class GLTextureView : TextureView, TextureView.SurfaceTextureListener {

  companion object {
    private const val EGL_OPENGL_ES2_BIT = 4
    private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    const val RENDERMODE_WHEN_DIRTY = 0
    const val RENDERMODE_CONTINUOUSLY = 1
  }

  /**
   * Read by destroyEglSurface on the GL thread. When it is true, the context survives a destroyed
   * SurfaceTexture, so the next initGl reuses it and does not call onSurfaceCreated again.
   */
  @Volatile var preserveEGLContextOnPause = false

  /**
   * Only used when initGl creates a new context, so it must be set before a surface first becomes
   * available.
   */
  private var eglClientVersion = 2

  fun setEGLContextClientVersion(version: Int) {
    this.eglClientVersion = version
  }

  var renderMode = RENDERMODE_WHEN_DIRTY

  fun setEGLConfigChooser(r: Int, g: Int, b: Int, a: Int, depth: Int, stencil: Int) {
  }

  /**
   * Starts the GL thread. Until this runs or a surface becomes available, queueEvent,
   * requestRender and setVideoResolution find no handler and do nothing.
   */
  fun setRenderer(renderer: GLSurfaceView.Renderer) {
    this.renderer = renderer
    ensureThread()
  }

  /**
   * Runs on the GL thread in post order, so it runs before any frame posted later.
   */
  fun queueEvent(r: Runnable) {
    glHandler?.post(r)
  }

  fun requestRender() {
    val handler = glHandler ?: return
    // Requests fold into one pending frame: three calls before the GL thread runs give a single
    // drawFrame. The flag is cleared when the runnable starts, so a request made during drawing
    // schedules another frame.
    if (renderPosted) return
    renderPosted = true
    handler.post(renderRunnable)
  }

  fun onResume() {
    // Cleared before posting, so the queued drawFrame is not skipped.
    paused = false
    requestRender()
  }

  fun onPause() {
    // Only makes drawFrame return early; the EGL surface, the context and the thread stay alive.
    paused = true
  }

  /**
   * Tells the renderer the source video's resolution. When a positive size that
   * differs from the current one arrives on the GL thread, the surface is rebuilt
   * so its buffer follows the new video size.
   */
  fun setVideoResolution(w: Int, h: Int) {
    val handler = glHandler ?: return
    handler.post {
      // Zero, negative and repeated sizes are ignored. Without a context, the size is only stored
      // and takes effect at the next initGl.
      if (w > 0 && h > 0 && (w != videoW || h != videoH)) {
        videoW = w
        videoH = h
        val st = currentSurfaceTexture
        if (st != null && eglContext != EGL14.EGL_NO_CONTEXT) {
          rebuildSurface(st)
        }
      }
    }
  }

  private var renderer: GLSurfaceView.Renderer? = null
  private var glThread: HandlerThread? = null
  private var glHandler: Handler? = null

  @Volatile private var currentSurfaceTexture: SurfaceTexture? = null
  @Volatile private var paused: Boolean = false

  @Volatile private var renderPosted: Boolean = false
  private val renderRunnable = Runnable {
    renderPosted = false
    drawFrame()
  }
  /**
   * Whether onSurfaceCreated has run for the current context. It is reset whenever a context is
   * created or destroyed, so the renderer rebuilds its GL objects.
   */
  private var surfaceCreatedCalled = false

  private var windowSurface: Surface? = null
  private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
  private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
  private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var eglConfig: EGLConfig? = null
  /**
   * Last size reported by the view, written on the GL thread.
   */
  private var viewW: Int = 0
  private var viewH: Int = 0

  /**
   * Source video size; zero means unknown, and the buffer then follows the view size.
   */
  private var videoW: Int = 0
  private var videoH: Int = 0

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    surfaceTextureListener = this
    // Registering as its own listener lets the texture callbacks drive the GL lifecycle;
    // non-opaque lets whatever is behind the view show through transparent pixels.
    isOpaque = false
  }

  /**
   * Creates the thread only once. After onDetachedFromWindow clears it, a later call starts a
   * fresh thread.
   */
  private fun ensureThread() {
    if (glThread == null) {
      val t = HandlerThread("GLTextureView-GL").apply { start() }
      glThread = t
      glHandler = Handler(t.looper)
    }
  }

  override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
    ensureThread()
    // Stored before posting, so setVideoResolution can rebuild against it once a context exists.
    currentSurfaceTexture = st
    glHandler?.post { initGl(st, width, height) }
  }

  override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
    glHandler?.post {
      // Unchanged sizes are skipped. Before a context exists, only the size is kept for initGl.
      if (width != viewW || height != viewH) {
        viewW = width
        viewH = height
        if (eglContext != EGL14.EGL_NO_CONTEXT) rebuildSurface(st)
      }
    }
  }

  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

  override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
    // Blocks the caller until the EGL surface is gone, so the texture is not released while EGL
    // can still draw to it. Returning true lets the view release the SurfaceTexture.
    runOnGlBlocking { destroyEglSurface() }
    currentSurfaceTexture = null
    return true
  }

  override fun onDetachedFromWindow() {
    // Teardown runs on the GL thread before quitSafely; the handlers are then cleared, so later
    // posts are ignored.
    runOnGlBlocking { destroyAll() }
    glThread?.quitSafely()
    glThread = null
    glHandler = null
    currentSurfaceTexture = null
    super.onDetachedFromWindow()
  }

  private fun runOnGlBlocking(action: () -> Unit) {
    // Returns immediately when no GL thread exists. The finally opens the latch even if the action
    // throws, and an interrupt stops the wait and restores the interrupt flag.
    val h = glHandler ?: return
    val latch = CountDownLatch(1)
    h.post {
      try {
        action()
      } finally {
        latch.countDown()
      }
    }
    try {
      latch.await()
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  private fun initGl(st: SurfaceTexture, width: Int, height: Int) {
    viewW = width; viewH = height

    // Each EGL object is created only if it is missing. After a surface-only teardown with a
    // preserved context, only the window surface is rebuilt.
    if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
      eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
      val version = IntArray(2)
      EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
    }

    if (eglConfig === null) {
      val configAttrs = intArrayOf(
          EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
          EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
          EGL14.EGL_NONE
      )
      val configs = arrayOfNulls<EGLConfig>(1)
      val numConfigs = IntArray(1)
      // Asks for RGBA 8888 with ES 2 rendering and keeps only the first matching config.
      EGL14.eglChooseConfig(eglDisplay, configAttrs, 0, configs, 0, configs.size, numConfigs, 0)
      eglConfig = configs[0]
    }

    if (eglContext == EGL14.EGL_NO_CONTEXT) {
      var contextAttrs = intArrayOf(
          EGL_CONTEXT_CLIENT_VERSION, eglClientVersion,
          EGL14.EGL_NONE
      )
      eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttrs, 0)
      // A new context holds none of the renderer's GL objects, so onSurfaceCreated must run again.
      surfaceCreatedCalled = false
    }

    // If eglMakeCurrent fails, the renderer is not called until the next rebuild.
    if (!createWindowSurfaceAndMakeCurrent(st)) return

    val r = renderer
    if (!surfaceCreatedCalled) {
      r?.onSurfaceCreated(null, null)
      surfaceCreatedCalled = true
    }
    // Buffer size follows the video resolution once known, otherwise the view size.
    val (bufW, bufH) = computeBufferSize(viewW, viewH)
    r?.onSurfaceChanged(null, bufW, bufH)

    drawFrame()
  }

  private fun rebuildSurface(st: SurfaceTexture) {
    if (eglSurface != EGL14.EGL_NO_SURFACE) {
      // Detaches the old surface from the context before destroying it. The context is kept, so
      // the renderer only gets onSurfaceChanged.
      EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
      EGL14.eglDestroySurface(eglDisplay, eglSurface)
      eglSurface = EGL14.EGL_NO_SURFACE
    }
    if (!createWindowSurfaceAndMakeCurrent(st)) return
    val (bufW, bufH) = computeBufferSize(viewW, viewH)
    renderer?.onSurfaceChanged(null, bufW, bufH)
    drawFrame()
  }

  /**
   * The EGL surface buffer size to allocate. Once the source video resolution
   * is known, the buffer height is the larger of the view height and the video
   * height, and the width keeps the view's aspect ratio (at least 1).
   * Falls back to the live view size when the video resolution is unknown yet.
   */
  private fun computeBufferSize(vw: Int, vh: Int): Pair<Int, Int> {
    // Example: a view of 1080x607 with 1280x720 video gives targetH = 720 and targetW =
    // 720*1080/607 = 1281, so the buffer is 1281x720. A 1080x1920 view with the same video keeps
    // its own size.
    if (vw <= 0 || vh <= 0) return vw to vh   // view size not ready yet
    if (videoW <= 0 || videoH <= 0) return vw to vh
    val targetH = kotlin.math.max(vh, videoH)   // never below the view or video height
    // The product is computed in Long so large sizes cannot overflow Int before the division.
    val targetW = ((targetH.toLong() * vw / vh).toInt()).coerceAtLeast(1)
    return targetW to targetH
  }

  /** Creates a window surface for the current SurfaceTexture and makes context current. */
  private fun createWindowSurfaceAndMakeCurrent(st: SurfaceTexture): Boolean {
    val (bw, bh) = computeBufferSize(viewW, viewH)
    // Set before the Surface wraps the texture, so the window surface gets the computed size;
    // skipped while the size is still unknown.
    if (bw > 0 && bh > 0) st.setDefaultBufferSize(bw, bh)
    windowSurface?.release()
    windowSurface = Surface(st)
    eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, windowSurface, intArrayOf(EGL14.EGL_NONE), 0)
    // On failure, logs the EGL error code and returns false so callers stop.
    if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      LogPlus.e("GLTextureView eglMakeCurrent failed: ${EGL14.eglGetError()}")
      return false
    }
    return true
  }

  private fun drawFrame() {
    if (paused) return
    if (eglSurface == EGL14.EGL_NO_SURFACE || eglDisplay == EGL14.EGL_NO_DISPLAY) return
    // The context is made current before every frame, and the swap after onDrawFrame hands the
    // frame to the TextureView.
    if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) return
    renderer?.onDrawFrame(null)
    EGL14.eglSwapBuffers(eglDisplay, eglSurface)
  }

  private fun destroyEglSurface() {
    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }
    if (eglSurface != EGL14.EGL_NO_SURFACE) {
      EGL14.eglDestroySurface(eglDisplay, eglSurface)
      eglSurface = EGL14.EGL_NO_SURFACE
    }
    windowSurface?.release()
    windowSurface = null
    // The display and config are always kept; the context is destroyed only when it is not
    // preserved, which resets onSurfaceCreated tracking.
    if (!preserveEGLContextOnPause && eglContext != EGL14.EGL_NO_CONTEXT) {
      EGL14.eglDestroyContext(eglDisplay, eglContext)
      eglContext = EGL14.EGL_NO_CONTEXT
      surfaceCreatedCalled = false
    }
  }

  /**
   * Full teardown that ignores preserveEGLContextOnPause. Terminating the display and clearing the
   * config make the next initGl start from eglGetDisplay.
   */
  private fun destroyAll() {
    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }
    if (eglSurface != EGL14.EGL_NO_SURFACE) {
      EGL14.eglDestroySurface(eglDisplay, eglSurface)
      eglSurface = EGL14.EGL_NO_SURFACE
    }
    windowSurface?.release()
    windowSurface = null
    if (eglContext != EGL14.EGL_NO_CONTEXT) {
      EGL14.eglDestroyContext(eglDisplay, eglContext)
      eglContext = EGL14.EGL_NO_CONTEXT
    }
    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglTerminate(eglDisplay)
      eglDisplay = EGL14.EGL_NO_DISPLAY
    }
    eglConfig = null
    surfaceCreatedCalled = false
  }
}
