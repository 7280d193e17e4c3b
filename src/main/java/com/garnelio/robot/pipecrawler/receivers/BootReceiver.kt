/*
 * Launches MainActivity once the device finishes booting. onReceive first checks the broadcast
 * action, then logs it, then starts the activity in a new task with EXTRA_FROM_BOOT set to true so
 * the activity can tell that the launch came from boot.
 */
package com.garnelio.robot.pipecrawler.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.utils.LogPlus

/**
 * 开机广播接收器：在收到开机完成广播时主动拉起 [com.garnelio.robot.pipecrawler.MainActivity]，
 * 并通过 [EXTRA_FROM_BOOT] 标记本次启动来自开机。
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_FROM_BOOT = "extra_from_boot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Two quick-boot power-on actions are accepted as well as the standard boot-completed
        // action. Any other action returns without launching, and so does a missing action, which
        // is caught on the line above.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return

        LogPlus.w("BootReceiver", "收到 $action，先拉起 MainActivity")

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // A receiver's context has no activity task, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK here.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_FROM_BOOT, true)
        }
        context.startActivity(launchIntent)
    }
}
