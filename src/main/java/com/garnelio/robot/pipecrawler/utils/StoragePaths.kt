package com.garnelio.robot.pipecrawler.utils

import android.os.Environment
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import java.io.File

/** Root of the app's file cache, ending with a separator (the opencv files are copied under it). */
val CACHE_PATH: String get() = GarnelioApp.instance.cacheDir.absolutePath + File.separator

/** Internal shared storage, which holds the Dsender/Project folders. */
val INNERPATH: String get() = Environment.getExternalStorageDirectory().absolutePath
