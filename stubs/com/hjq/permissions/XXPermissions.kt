// Stand-in for the XXPermissions library (com.github.getActivity, served only by JitPack): asks the runtime permissions through the Activity and reports granted and denied ones.
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class XXPermissions private constructor(private val context: Context) {
    private var permissions: List<String> = emptyList()

    fun permissions(permissions: List<String>) = apply { this.permissions = permissions }

    fun request(callback: (granted: List<String>, denied: List<String>) -> Unit) {
        val missing = permissions.filterNot { isGranted(context, it) }
        // Special permissions are never requested here and simply stay denied, whereas
        // XXPermissions opens their system settings pages.
        val runtime = missing.filterNot { it in SPECIAL }
        val activity = context as? ComponentActivity
        if (runtime.isEmpty() || activity == null) {
            callback(permissions - missing.toSet(), missing)
            return
        }
        val key = "XXPermissions#" + System.nanoTime()
        lateinit var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.RequestMultiplePermissions()) {
            launcher.unregister()
            val denied = permissions.filterNot { isGranted(context, it) }
            callback(permissions - denied.toSet(), denied)
        }
        launcher.launch(runtime.toTypedArray())
    }

    companion object {
        /** Granted in the system settings, not through the runtime dialog. */
        private val SPECIAL = setOf(
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
        )

        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isDoNotAskAgainPermissions(activity: Activity, permissions: List<String>): Boolean =
            permissions.any { !isGranted(activity, it) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

        private fun isGranted(context: Context, permission: String): Boolean = when (permission) {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
            Manifest.permission.WRITE_SETTINGS -> Settings.System.canWrite(context)
            Manifest.permission.SYSTEM_ALERT_WINDOW -> Settings.canDrawOverlays(context)
            else -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
