/*
 * Writes the given GPIO key data to the error-level log.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.KeyGpioData
import com.garnelio.robot.pipecrawler.utils.LogPlus

suspend fun logGpioData(data: KeyGpioData) {
    LogPlus.e("gpio===$data")
}
