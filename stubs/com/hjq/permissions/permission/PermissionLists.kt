// Stand-in for XXPermissions' permission list (com.github.getActivity, served only by JitPack): the Android permission names.
package com.hjq.permissions.permission

import android.Manifest

/**
 * Each getter returns a bare permission name, whereas XXPermissions returns permission objects.
 */
object PermissionLists {
    @JvmStatic fun getCameraPermission() = Manifest.permission.CAMERA
    @JvmStatic fun getRecordAudioPermission() = Manifest.permission.RECORD_AUDIO
    @JvmStatic fun getAccessCoarseLocationPermission() = Manifest.permission.ACCESS_COARSE_LOCATION
    @JvmStatic fun getAccessFineLocationPermission() = Manifest.permission.ACCESS_FINE_LOCATION
    @JvmStatic fun getManageExternalStoragePermission() = Manifest.permission.MANAGE_EXTERNAL_STORAGE
    @JvmStatic fun getBluetoothScanPermission() = Manifest.permission.BLUETOOTH_SCAN
    @JvmStatic fun getBluetoothConnectPermission() = Manifest.permission.BLUETOOTH_CONNECT
    @JvmStatic fun getWriteSettingsPermission() = Manifest.permission.WRITE_SETTINGS
    @JvmStatic fun getSystemAlertWindowPermission() = Manifest.permission.SYSTEM_ALERT_WINDOW
}
