package com.garnelio.robot.pipecrawler.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.unit.IntSize
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.utils.languageToLocale
import com.garnelio.robot.pipecrawler.ui.theme.AppWindowMetrics
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.isGamepadKey
import com.garnelio.robot.pipecrawler.utils.isJoystickMotion
import com.garnelio.robot.pipecrawler.utils.obtainPermissions
import com.hjq.language.MultiLanguages
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.android.scope.AndroidScopeComponent
import org.koin.androidx.scope.activityRetainedScope
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope
import org.koin.java.KoinJavaComponent

/**
 * All screen Activities extend this. Handles fullscreen, edge-to-edge, keep-screen-on,
 * language sync, gamepad passthrough, permissions, and Koin activity-retained scope.
 */
abstract class BaseActivity : ComponentActivity(), AndroidScopeComponent, KoinComponent {
    /**
     * Koin scope kept across configuration changes and closed only when the activity finishes for
     * good.
     */
    override val scope: Scope by activityRetainedScope()

    /**
     * Resolved when the activity is constructed, unlike the lazy injections below, so Koin must
     * already be started; BmwellInitializer does that before any activity exists.
     */
    val configManager: ConfigManager = KoinJavaComponent.get(ConfigManager::class.java)
    val navigator: Navigator by inject()
    val gamepadManager: GamepadManager by inject()

    override fun onCloseScope() {
        super.onCloseScope()
    }

    /**
     * Always the global Koin started in BmwellInitializer, so inject() and the retained scope use
     * the same container.
     */
    override fun getKoin(): Koin = GlobalContext.get()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge rendering so content can extend behind system bars
        enableEdgeToEdge()
        // Keep the display on while in this activity
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Allow content in the display cutout area (e.g. notch)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window extend into a cutout on the short edges, so hidden bars
            // leave no blank strip there.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Make system bars transient: shown by swipe
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        // Disable default fitsSystemWindows so Compose handles all insets manually
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hide navigation and status bars immediately at startup
        hideSystemUI()
        // Apply saved language preference
        updateLanguage()
        // Let subclass set its Compose UI
        setComposeContent()

        // Requested after the content is set, so any permission dialog appears over this screen.
        obtainPermissions()

        // Register gamepad input listeners
        gamepadManager.register()

        // Bridge the activity's real window bounds into [AppWindowMetrics].
        bridgeWindowMetrics()
    }

    /**
     * Only fires for changes this activity handles itself; otherwise the activity is recreated and
     * onCreate bridges again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bridgeWindowMetrics()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        bridgeWindowMetrics()
    }

    private fun bridgeWindowMetrics() {
        // On R and above these bounds include the areas behind system bars, so hiding or showing
        // the bars does not change the stored size.
        val (width, height) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // True physical bounds of the activity window — NOT adjusted by system-bar insets.
            val bounds = windowManager.currentWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            resources.displayMetrics.let { it.widthPixels to it.heightPixels }
        }
        // A zero width or height is skipped, so AppWindowMetrics keeps its last valid size.
        if (width > 0 && height > 0) {
            AppWindowMetrics.sizePx = IntSize(width, height)
            // Nudge Compose to re-measure after the activity window slot changes.
            window.decorView.requestLayout()
        }
    }

    /**
     * Collect the saved language preference and switch the app locale when it differs
     * from the current one.
     */
    protected fun updateLanguage() {
        // Collects until the activity is destroyed, reacting to every config emission, not only
        // language changes.
        lifecycleScope.launch {
            configManager.configFlow.collect { config ->
                // Locale from the saved language setting
                val flowLocale = config.language.languageToLocale()
                // Current locale of this activity's resources
                val currentLocale = resources.configuration.locales[0]
                // Only language and country are compared. Once a switch is applied the resources
                // match, so later emissions with the same language do nothing and cannot loop.
                val needReload = currentLocale.language != flowLocale.language ||
                        currentLocale.country != flowLocale.country
                if (needReload) {
                    // Language mismatch: switch to the new locale
                    LogPlus.e("LanguageChange", "Switching to: ${config.language}")
                    // App-level switch
                    GarnelioApp.instance.switchLanguage(flowLocale)
                    // Store the new locale in MultiLanguages for this activity
                    MultiLanguages.setAppLanguage(this@BaseActivity, flowLocale)
                    // Refresh MultiLanguages for this activity
                    MultiLanguages.updateAppLanguage(this@BaseActivity)
                    // Update this activity's resources
                    MultiLanguages.updateAppLanguage(this@BaseActivity, resources)
                }
            }
        }
    }

    /**
     * Wrapped before onCreate so this activity's resources start in the saved locale instead of
     * waiting for the first flow emission.
     */
    override fun attachBaseContext(newBase: Context) {
        // Wrap base context with MultiLanguages to inject custom locale
        super.attachBaseContext(MultiLanguages.attach(newBase))
    }

    /**
     * Each sub-class must provide its own Compose content here.
     */
    abstract fun setComposeContent()

    /**
     * Intercept generic motion events (joystick) and forward to GamepadManager.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Returning true consumes joystick motion, so it never reaches views or Compose.
        return if (ev.isJoystickMotion()) {
            gamepadManager.joystickEmit(ev)
            true
        } else {
            super.dispatchGenericMotionEvent(ev)
        }
    }

    /**
     * Intercept key events and forward gamepad button presses to GamepadManager.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Gamepad keys are consumed here and never reach Compose key handlers.
        return if (event.isGamepadKey()) {
            gamepadManager.keyEventEmit(event)
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with register() in onCreate, one registration per activity instance.
        gamepadManager.unregister()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed by a swipe or by a dialog taking focus are hidden again once focus
        // returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Legacy fallback
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // On API 29 and below the legacy flags are set as well; IMMERSIVE_STICKY re-hides bars
            // after a swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }
}
