/*
 * Turns USB attach broadcasts and removable-storage mount and unmount broadcasts into StorageEvent
 * values, which it emits through a StorageManager that Koin provides. Each onReceive call matches
 * the action once: an attached device gives UsbAttached, and a mount gives Mounted with the path
 * from the intent's data URI. All four unmount-style actions collapse into one Unmounted event,
 * and unmatched actions do nothing.
 */
package com.garnelio.robot.pipecrawler.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.cctv.data.model.StorageEvent
import com.garnelio.robot.pipecrawler.utils.LogPlus

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * USB 与存储生命周期广播接收器：负责监听 OTG 插入以及 SD 卡挂载卸载动作。
 *
 * 通过 Koin 注入的 [StorageManager] 把对应的 [StorageEvent] 发射出去。
 */
class UsbOtgReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Koin resolves this lazily on first use, so the module that provides StorageManager must be
     * loaded before a matching broadcast arrives.
     */
    private val storageManager: StorageManager by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only the attach branch uses this, and only for logging. Media broadcasts carry no
        // device, so it may be null.
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        when (action) {
            // OTG 设备插入：通过 StorageManager 发射事件
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                LogPlus.e("USB设备已插入: ${device?.deviceName}")
                storageManager.emitEvent(StorageEvent.UsbAttached)
            }

            // 存储挂载：取 data 中的挂载路径，缺失时为空串
            Intent.ACTION_MEDIA_MOUNTED -> {
                val path = intent.data?.path.orEmpty()
                LogPlus.w("存储设备已挂载 (TF/U盘): $path")
                storageManager.emitEvent(StorageEvent.Mounted(path))
            }
            // 存储卸载/移除：统一发射卸载事件
            Intent.ACTION_MEDIA_UNMOUNTED,
            Intent.ACTION_MEDIA_REMOVED,
            Intent.ACTION_MEDIA_EJECT,
            Intent.ACTION_MEDIA_BAD_REMOVAL -> {
                LogPlus.e("存储设备已卸载/移除")
                storageManager.emitEvent(StorageEvent.Unmounted())
            }
        }
    }
}
