/*
 * Checks shouldShowDeviceNetworkWarning fed the way MainActivity feeds it. The device address is
 * looked up with getDeviceNetworkIpAddress for the configured subnet and then checked against that
 * same subnet. With no address in the subnet the warning shows, and once an interface has one it
 * does not.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.onPadEthernet
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start-up warning as MainActivity asks for it: the address looked up and the one checked come from one setting. */
@RunWith(RobolectricTestRunner::class)
class StartupNetworkWarningPolicyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The default setting, a prefix to which host digits are added below.
     */
    private val subnet = AppConfig().deviceSubnet

    private fun warning() = shouldShowDeviceNetworkWarning(
        isRkDevice = false,
        ipAddress = context.getDeviceNetworkIpAddress(subnet),
        subnet = subnet,
    )

    @Test
    fun offTheDeviceNetworkTheWarningShows() {
        assertTrue(warning())
    }

    @Test
    fun anAddressInTheDeviceSubnetNeedsNoWarning() {
        // Gives an interface the address prefix + 23 with a /24 mask.
        onPadEthernet(context, "${subnet}23/24")
        assertFalse(warning())
        // An address outside the subnet still raises the warning.
        assertTrue(shouldShowDeviceNetworkWarning(isRkDevice = false, ipAddress = "203.0.113.5", subnet = subnet))
    }
}
