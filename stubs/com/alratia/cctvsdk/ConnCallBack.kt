// Stand-in for the device SDK's link callback (0 = connected); see CctvUtil.
package com.alratia.cctvsdk

interface ConnCallBack {
    fun crawlerCallback(p0: Int)
    fun cableCallback(p0: Int)
}
