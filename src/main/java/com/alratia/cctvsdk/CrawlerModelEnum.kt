/*
 * Named integer codes for crawler models, held as compile-time constants.
 */
package com.alratia.cctvsdk

object CrawlerModelEnum {
    const val ALPS90 = 90
    const val CRC90 = 10
    const val CRC130 = 11
    const val S90 = 121
    const val ALPS150 = 91
}
