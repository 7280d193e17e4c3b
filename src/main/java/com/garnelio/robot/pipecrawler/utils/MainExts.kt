/*
 * Helpers used at startup: request a fixed set of permissions through XXPermissions, copy an
 * assets folder tree to disk, read the current Wi-Fi SSID, and find a local IPv4 address with a
 * given prefix. The helpers share no state. Each call reads the system services or the assets
 * again.
 */
package com.garnelio.robot.pipecrawler.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address

/**
 * 申请权限
 */
fun Context.obtainPermissions(onSuccessBackCall: () -> Unit = {}) {
    XXPermissions.with(this)
        // 申请多个权限
        .permissions(
            listOf(
                PermissionLists.getCameraPermission(),
                PermissionLists.getRecordAudioPermission(),
                PermissionLists.getAccessCoarseLocationPermission(),
                PermissionLists.getManageExternalStoragePermission(),
                PermissionLists.getAccessFineLocationPermission(),
                PermissionLists.getBluetoothScanPermission(),
                PermissionLists.getBluetoothConnectPermission(),
                PermissionLists.getWriteSettingsPermission(),
                PermissionLists.getSystemAlertWindowPermission(),
            )
        )
        .request { grantedList, deniedList ->
            if (deniedList.isNotEmpty()) {
                XXPermissions.isDoNotAskAgainPermissions(this as Activity, deniedList)
            } else {
                // The callback runs only when nothing was denied, so a partial grant never reaches
                // it.
                onSuccessBackCall()
            }
        }
}

/**
 * 复制assets下文件夹到目标路径（接收者为assets下的文件夹路径）
 * @param context 上下文对象
 * @param destPath 目标路径
 */
fun String.copyAssetFolder(
    context: Context,
    destPath: String = CACHE_PATH + File.separator + this
) {
    try {
        // A null listing ends the copy silently. An empty listing is handled below as a single
        // file.
        val fileList = context.assets.list(this) ?: return

        if (fileList.isNotEmpty()) {
            // 这是一个文件夹，创建目录并递归复制
            val destDir = File(destPath)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }

            // For example, receiver "models" holding "a.bin" recurses as "models/a.bin" into
            // destPath/a.bin.
            for (fileName in fileList) {
                "${this}/$fileName".copyAssetFolder(
                    context,
                    "${destPath}/$fileName"
                )
            }
        } else {
            // 这是一个文件，直接复制
            val destFile = File(destPath)
            // An existing file is kept as it is, so repeated calls copy only the files that are
            // missing.
            if (destFile.exists()) return

            context.assets.open(this).use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
    } catch (e: Exception) {
        // Each recursive call has its own try, so a failure on one entry is logged and its
        // siblings are still copied.
        e.printStackTrace()
    }
}

fun Context.currWiFSsid(): String {
    val manager = getSystemService(Context.WIFI_SERVICE) as WifiManager

    // With no connection info, the result is an empty string.
    val ssid = manager.connectionInfo?.ssid ?: return ""

    //去掉前后的双引号
    val trimmed = ssid.removeSurrounding("\"")
    // The quotes are removed only when both ends have them: "\"Lab\"" becomes Lab.
    return trimmed
}

fun Context.getDeviceNetworkIpAddress(prefix: String): String? {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val targetPrefix = if (prefix.endsWith('.')) prefix else "$prefix."

    var fallbackAddress: String? = null

    for (network in cm.allNetworks) {
        val caps = cm.getNetworkCapabilities(network) ?: continue
        val linkProperties = cm.getLinkProperties(network) ?: continue

        for (link in linkProperties.linkAddresses) {
            val address = link.address as? Inet4Address ?: continue
            if (address.isLoopbackAddress) continue
            val ip = address.hostAddress ?: continue
            if (!ip.startsWith(targetPrefix)) continue

            // Ethernet addresses win immediately; otherwise keep the first match.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return ip
            }
            if (fallbackAddress == null) {
                fallbackAddress = ip
            }
        }
    }

    // An Ethernet match returns at once, whatever the network order. Otherwise the first other
    // match is returned, or null if nothing matches.
    return fallbackAddress
}
