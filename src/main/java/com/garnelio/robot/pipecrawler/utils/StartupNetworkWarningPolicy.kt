package com.garnelio.robot.pipecrawler.utils

/** Address prefix of the RK device network; no warning is needed inside it. */
const val RK_USB_SUBNET = "172.169.10."

fun shouldShowDeviceNetworkWarning(
    isRkDevice: Boolean,
    ipAddress: String?,
    subnet: String = RK_USB_SUBNET,
) = !isRkDevice && !ipAddress.orEmpty().startsWith(subnet)
