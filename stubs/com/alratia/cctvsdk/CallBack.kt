// Stand-in for the device SDK's telemetry callback (crawler DeviceData, drum DrumData); see CctvUtil.
package com.alratia.cctvsdk

interface CallBack {
    fun crawlerCallback(deviceData: DeviceData?)
    fun cableCallback(cableData: DrumData)
}
