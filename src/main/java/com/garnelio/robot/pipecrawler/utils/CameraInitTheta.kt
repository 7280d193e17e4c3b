package com.garnelio.robot.pipecrawler.utils

/**
 * Camera tilt from PipeMeasureUtil.calibrateCameraView, shared by the measure dialogs; 0.0 until calibrated.
 */
var cameraInitTheta = 0.0
