/*
 * Holds an app's version name alongside its numeric version code.
 */
package com.garnelio.robot.cctv.data.local

data class AppVersion(val name: String, val code: Long)
