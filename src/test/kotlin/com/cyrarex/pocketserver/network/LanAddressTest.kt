/*
 * Checks how the app picks and orders LAN IPv4 addresses for display, using Robolectric's shadow
 * ConnectivityManager to fake the device's networks. addNetwork registers one connected network
 * with a single transport and a set of addresses. The first test builds that state step by step on
 * a cleared manager, so the order of its calls matters. The other two tests call LanAddress's
 * helpers directly with plain address strings and interface names, with no network state involved.
 */
package com.cyrarex.pocketserver.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LanAddressTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Registers a network under the given id, so each call needs its own id. The network is marked
     * available and connected, carries the NOT_VPN capability, and lists each address as a link
     * address with a 24-bit prefix.
     */
    private fun addNetwork(id: Int, transport: Int, vararg addresses: String) {
        val network = ShadowNetwork.newInstance(id)
        val shadow = shadowOf(connectivity)
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(null, transport, 0, true, true))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadow.setNetworkCapabilities(network, capabilities)
        shadow.setLinkProperties(network, LinkProperties().apply {
            addresses.forEach { addLinkAddress(LinkAddress(InetAddress.getByName(it), 24)) }
        })
    }

    @Test
    fun homeScreenListsWifiAddressesPrivateFirstAndFallsBackToEthernet() {
        // Removes the networks the shadow starts with, so only the networks added below are seen.
        shadowOf(connectivity).clearAllNetworks()
        addNetwork(7, NetworkCapabilities.TRANSPORT_ETHERNET, "10.9.0.2")
        assertEquals(listOf("10.9.0.2"), NetworkUtils.displayLanIpv4Addresses(context))

        addNetwork(8, NetworkCapabilities.TRANSPORT_WIFI, "100.64.0.9", "10.0.0.5", "169.254.3.3", "192.168.1.20")
        // Wi-Fi wins and is never mixed with Ethernet; link-local is dropped.
        assertEquals(listOf("192.168.1.20", "10.0.0.5", "100.64.0.9"), NetworkUtils.displayLanIpv4Addresses(context))
    }

    @Test
    fun prioritizeRanksPrivateRangesKeepsOrderWithinARankAndDropsUnadvertisable() {
        val input = listOf(
            "8.8.4.4", "172.32.0.1", "172.20.0.1", "10.0.0.2", "192.168.0.9", "10.0.0.1",
            "192.168.0.9", "0.0.0.0", "127.0.0.1", "169.254.1.1", "224.0.0.251", "255.255.255.255",
            "192.168.1", "192.168.1.256", "fe80::1", "",
        )
        assertEquals(
            listOf("192.168.0.9", "10.0.0.2", "10.0.0.1", "172.20.0.1", "8.8.4.4", "172.32.0.1"),
            LanAddress.prioritize(input),
        )
    }

    @Test
    fun interfaceNamesSplitIntoWifiAndEthernet() {
        // A "wlan" name counts as Wi-Fi and an "eth" name counts as Ethernet; isLanInterfaceName
        // accepts either kind.
        assertTrue(LanAddress.isWifiInterfaceName("wlan0"))
        assertFalse(LanAddress.isWifiInterfaceName("eth0"))
        assertTrue(LanAddress.isEthernetInterfaceName("eth1"))
        assertTrue(LanAddress.isLanInterfaceName("wlan1") && LanAddress.isLanInterfaceName("eth0"))
        // The interface name is passed as the assertion message, so a failure shows which name was
        // wrongly accepted.
        listOf("lo", "rmnet_data0", "tun0", "dummy0").forEach { assertFalse(it, LanAddress.isLanInterfaceName(it)) }
    }
}
