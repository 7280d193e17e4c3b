/*
 * On RK devices, runs a root script that brings up a USB ACM serial port, checks that the reported
 * device node opens, and then starts the PSAI serial server. checkIfRkDevice registers a USB state
 * receiver once, which reruns initialization 1.5 seconds after a configured broadcast, and then
 * starts the first run, which also configures the touchscreen. The running flag allows only one
 * background initialization at a time.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.Os
import android.system.OsConstants
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ShellUtils
import com.blankj.utilcode.util.ThreadUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object UsbAcmInitializer {
    private const val TAG = "UsbAcm"
    /**
     * True while a background initialization is in progress; it is set before the task is queued
     * and cleared in the task's finally block.
     */
    private val running = AtomicBoolean()
    private val watching = AtomicBoolean()

    fun checkIfRkDevice(context: Context) {
        if (!EthernetPriority.isRkDevice()) return
        val appContext = context.applicationContext
        // Registers the receiver only once; if registration fails, the flag is reset so a later
        // call can try again.
        if (watching.compareAndSet(false, true)) {
            val handler = Handler(Looper.getMainLooper())
            val recover = object : Runnable {
                override fun run() {
                    // While a run is still in progress, this checks again every 1.5 seconds
                    // instead of dropping the request; these later runs skip the touchscreen step.
                    if (running.get()) handler.postDelayed(this, 1500) else initialize(appContext, false)
                }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Each USB_STATE broadcast cancels any pending retry, so a burst of broadcasts
                    // yields one run 1.5 seconds after the last configured one, and an
                    // unconfigured state only cancels.
                    handler.removeCallbacks(recover)
                    if (intent.getBooleanExtra("configured", false)) handler.postDelayed(recover, 1500)
                }
            }
            try {
                ContextCompat.registerReceiver(
                    appContext,
                    receiver,
                    IntentFilter("android.hardware.usb.action.USB_STATE"),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } catch (e: Exception) {
                watching.set(false)
                LogPlus.e(TAG, "Cannot watch USB configuration changes", e)
            }
        }
        initialize(appContext, true)
    }

    private fun initialize(appContext: Context, configureTouchscreen: Boolean) {
        // Returns at once if another run holds the flag, so overlapping calls do not run the
        // scripts twice.
        if (!running.compareAndSet(false, true)) return
        ThreadUtils.executeByIo(
            object : ThreadUtils.SimpleTask<Unit>() {
                override fun doInBackground() = try {
                    if (configureTouchscreen) TouchscreenInitializer.configure(appContext)
                    enableAcm(appContext)
                } finally { running.set(false) }

                override fun onSuccess(result: Unit) {}
            }.setTimeout(150_000) {
                LogPlus.e(TAG, "Root authorization or ACM initialization timed out")
            }
        )
    }

    private fun enableAcm(context: Context) {
        val log = File(context.filesDir, "enable_acm.log")
        try {
            val script = File(context.filesDir, "enable_acm.sh")
            context.assets.open("enable_acm.sh").bufferedReader().use {
                script.writeText(it.readText().replace("\r\n", "\n"))
            }
            val path = script.absolutePath.replace("'", "'\\''")
            // Passes the app's UID as the script's first argument and merges stderr into stdout.
            val result = ShellUtils.execCmd("exec /system/bin/sh '$path' ${Process.myUid()} 2>&1", true)
            val output = "${result.successMsg}\n${result.errorMsg}"
            log.writeText(output)
            LogPlus.i(TAG, output)
            if (result.result != 0) error("ACM initialization failed (${result.result}); see ${log.absolutePath}")
            // Extracts the device path from a line such as "ACM ready: /dev/ttyGS0"; if no such
            // line exists, the error is thrown into the catch.
            val serial = Regex("""ACM ready: (/dev/ttyGS[0-9]+)""")
                .find(output)?.groupValues?.get(1)
                ?: error("ACM script did not report a serial device")
            // Opens and immediately closes the node read-write, non-blocking and without becoming
            // its controlling terminal, confirming the app can access it before the server starts.
            Os.close(Os.open(serial, OsConstants.O_RDWR or OsConstants.O_NONBLOCK or OsConstants.O_NOCTTY, 0))
            LogPlus.i(TAG, "Serial device accessible to dSender: $serial")
            // Any node other than /dev/ttyGS0 throws here, so PsaiSerialServer.start runs only for
            // ttyGS0.
            check(serial == "/dev/ttyGS0") { "PSAI requires /dev/ttyGS0, ACM reported $serial" }
            PsaiSerialServer.start()
        } catch (e: Exception) {
            LogPlus.e(TAG, "ACM unavailable; check su authorization and SELinux", e)
            // runCatching keeps a failed log append from escaping the handler.
            runCatching { log.appendText("\nAPP ERROR: ${e.message}\n") }
        }
    }
}
