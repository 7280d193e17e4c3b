/*
 * Copies a bundled shell script from assets into app storage with LF line endings, runs it through
 * a root shell, and saves the combined output to a log file; any failure, including a nonzero
 * exit, is logged and swallowed.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import com.blankj.utilcode.util.ShellUtils
import java.io.File

object TouchscreenInitializer {
    fun configure(context: Context) {
        try {
            val script = File(context.filesDir, "bind_main_touchscreen.sh")
            context.assets.open(script.name).bufferedReader().use {
                script.writeText(it.readText().replace("\r\n", "\n"))
            }

            // Escapes single quotes so the path stays one argument inside the single-quoted shell
            // word.
            val path = script.absolutePath.replace("'", "'\\''")
            val result = ShellUtils.execCmd("exec /system/bin/sh '$path' 2>&1", true)
            val output = "${result.successMsg}\n${result.errorMsg}"
            File(context.filesDir, "bind_main_touchscreen.log").writeText(output)
            // A nonzero exit throws with the output as its message, so it reaches the error log
            // below instead of the info log.
            check(result.result == 0) { output }
            LogPlus.i("MainTouchscreen", output)
        } catch (e: Exception) {
            LogPlus.e("MainTouchscreen", "Cannot configure main touchscreen", e)
        }
    }
}
