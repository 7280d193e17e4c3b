package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.model.AppConfig
import java.net.InetAddress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The start-up warning as MainActivity asks for it: the address looked up and the one checked come from one setting. */
@RunWith(RobolectricTestRunner::class)
class StartupNetworkWarningPolicyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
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
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        })
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(subnet + "23"), 24))
        })
        assertFalse(warning())
        assertTrue(shouldShowDeviceNetworkWarning(isRkDevice = false, ipAddress = "203.0.113.5", subnet = subnet))
    }
}
