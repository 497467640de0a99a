/*
 * Collects the device's IPv4 addresses on Wi-Fi and Ethernet as strings. It reads three sources:
 * ConnectivityManager link properties of non-VPN networks, the WifiManager connection info, and
 * NetworkInterface enumeration filtered by interface-name checks from LanAddress. The public calls
 * either merge all sources into one deduplicated set or walk them in a Wi-Fi-first fallback chain,
 * and each result passes through LanAddress.prioritize. An exception inside either lookup yields
 * an empty list, and no state is kept between calls.
 */
package com.cyrarex.pocketserver.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale

object NetworkUtils {
    private enum class LanTransport {
        WIFI,
        ETHERNET,
    }

    /**
     * Queries every source instead of stopping at the first hit. The set drops an address reported
     * by both a link and an interface, and insertion order places the Wi-Fi-first results ahead of
     * Ethernet, WifiManager and interface results. Any exception discards the partial set and
     * returns an empty list.
     */
    fun localIpv4Addresses(context: Context): List<String> {
        return runCatching {
            buildSet {
                addAll(wifiFirstLanIpv4Addresses(context))
                addAll(addressesFromConnectivity(context, LanTransport.ETHERNET))
                wifiManagerIpv4(context)?.let(::add)
                addAll(addressesFromInterfaces { LanAddress.isLanInterfaceName(it) })
            }.let(LanAddress::prioritize)
        }.getOrDefault(emptyList())
    }

    /**
     * Delegates to the Wi-Fi-first chain, so it returns the same list as activeLanIpv4Addresses.
     */
    fun displayLanIpv4Addresses(context: Context): List<String> {
        return wifiFirstLanIpv4Addresses(context)
    }

    /**
     * Delegates to the Wi-Fi-first chain, so it returns the same list as displayLanIpv4Addresses.
     */
    fun activeLanIpv4Addresses(context: Context): List<String> {
        return wifiFirstLanIpv4Addresses(context)
    }

    // Tries Wi-Fi link addresses, then Wi-Fi manager / interfaces, then Ethernet link, then Ethernet interfaces.
    private fun wifiFirstLanIpv4Addresses(context: Context): List<String> {
        return runCatching {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val addresses = connectivity
                ?.let { manager ->
                    pickWifiNetwork(manager)?.let { network ->
                        manager.linkIpv4Addresses(network)
                    }
                }
                .orEmpty()
                .let(LanAddress::prioritize)
            // Each later stage runs only when every earlier stage came back empty after
            // prioritizing. An Ethernet address is therefore returned only when no Wi-Fi source
            // produced anything.
            if (addresses.isNotEmpty()) {
                addresses
            } else {
                val wifiAddresses = buildSet {
                    wifiManagerIpv4(context)?.let(::add)
                    addAll(addressesFromInterfaces { LanAddress.isWifiInterfaceName(it) })
                }
                    .let(LanAddress::prioritize)
                if (wifiAddresses.isNotEmpty()) {
                    wifiAddresses
                } else {
                    val ethernet = connectivity
                        ?.let { manager ->
                            pickEthernetNetwork(manager)?.let { network ->
                                manager.linkIpv4Addresses(network)
                            }
                        }
                        .orEmpty()
                        .let(LanAddress::prioritize)
                    if (ethernet.isNotEmpty()) {
                        ethernet
                    } else {
                        addressesFromInterfaces { LanAddress.isEthernetInterfaceName(it) }
                            .let(LanAddress::prioritize)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun addressesFromConnectivity(
        context: Context,
        transport: LanTransport,
    ): List<String> {
        // A missing connectivity service gives an empty list instead of an exception.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        // This scans all networks, not just the active one, so every matching network contributes
        // addresses.
        return connectivity.allNetworks.flatMap { network ->
            if (connectivity.isLanNetwork(network, transport)) {
                connectivity.linkIpv4Addresses(network)
            } else {
                emptyList()
            }
        }
    }

    /**
     * connectionInfo and its ipAddress are deprecated platform APIs; the warning is silenced so
     * they can still serve as a fallback.
     */
    @Suppress("DEPRECATION")
    private fun wifiManagerIpv4(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val ipInt = wifi.connectionInfo?.ipAddress ?: return null
        // A zero value is treated as having no address.
        if (ipInt == 0) return null
        // The address int is little-endian: lowest byte is the first octet.
        val address = String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ipInt and 0xFF,
            ipInt shr 8 and 0xFF,
            ipInt shr 16 and 0xFF,
            ipInt shr 24 and 0xFF,
        )
        return address.takeIf(LanAddress::isAdvertisableIpv4)
    }

    /**
     * A null interface enumeration counts as empty. Only interfaces that are up, are not loopback
     * and whose name passes the predicate contribute addresses.
     */
    private fun addressesFromInterfaces(nameMatches: (String) -> Boolean): List<String> {
        return NetworkInterface.getNetworkInterfaces()
            ?.toList()
            .orEmpty()
            .filter { networkInterface ->
                networkInterface.isUp && !networkInterface.isLoopback && nameMatches(networkInterface.name)
            }
            .flatMap { networkInterface ->
                networkInterface.inetAddresses.toList()
                    .filter { address -> isUsableIpv4(address) }
                    .mapNotNull { it.hostAddress }
            }
    }

    private fun pickWifiNetwork(connectivity: ConnectivityManager): Network? {
        return pickLanNetwork(connectivity, LanTransport.WIFI)
    }

    private fun pickEthernetNetwork(connectivity: ConnectivityManager): Network? {
        return pickLanNetwork(connectivity, LanTransport.ETHERNET)
    }

    private fun pickLanNetwork(
        connectivity: ConnectivityManager,
        transport: LanTransport,
    ): Network? {
        // The active network wins whenever it matches the transport. Otherwise, validated matching
        // networks sort first, and ties keep the allNetworks order because sortedByDescending is
        // stable.
        val active = connectivity.activeNetwork
        if (active != null && connectivity.isLanNetwork(active, transport)) {
            return active
        }
        return connectivity.allNetworks
            .asSequence()
            .filter { connectivity.isLanNetwork(it, transport) }
            .sortedByDescending { network ->
                connectivity.getNetworkCapabilities(network)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            }
            .firstOrNull()
    }

    private fun ConnectivityManager.isLanNetwork(
        network: Network,
        transport: LanTransport,
    ): Boolean {
        val capabilities = getNetworkCapabilities(network) ?: return false
        // Requiring NOT_VPN keeps tunnel interfaces from being reported as LAN addresses.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return false
        return when (transport) {
            LanTransport.WIFI -> capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            LanTransport.ETHERNET -> capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }

    private fun ConnectivityManager.linkIpv4Addresses(network: Network): List<String> {
        // Missing link properties give an empty list.
        return getLinkProperties(network)
            ?.linkAddresses
            .orEmpty()
            .asSequence()
            .map { it.address }
            .filter(::isUsableIpv4)
            .mapNotNull { it.hostAddress }
            .toList()
    }

    private fun isUsableIpv4(address: InetAddress): Boolean {
        // Only IPv4 passes, and loopback (127.x) and link-local (169.254.x) addresses are dropped
        // because other LAN devices cannot use them to reach this one.
        if (address !is Inet4Address) return false
        if (address.isLoopbackAddress || address.isLinkLocalAddress) return false
        return true
    }
}
