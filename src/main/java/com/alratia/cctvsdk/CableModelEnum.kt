/*
 * Maps four cable model names to integer codes 10 through 13.
 */
package com.alratia.cctvsdk

object CableModelEnum {
    const val DRC200: Int = 10
    const val DRC100: Int = 11
    const val DRC300: Int = 12
    const val DRC600: Int = 13
}
