/*
 * Carries a camera's white balance, exposure, gain, iris, shutter, digital zoom and zoom ratio as
 * mutable fields that getCameraConfig fills in place.
 */
package com.alratia.cctvsdk

data class CameraConfigInfo(
    var wbModel: Int = 0,

    var wbRed: Int = 0,

    var wbBlue: Int = 0,

    var expMode: Int = 0,

    /**
     * 增益大小
     */
    var gain: Int = 0,

    /**
     * 光圈大小
     */
    var iris: Int = 0,

    /**
     * 快门变换次数
     */
    var shutter: Int = 0,

    var digitalZoom: Int = 0,

    var zoomRation: String = ""
)
