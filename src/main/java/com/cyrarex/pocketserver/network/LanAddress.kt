package com.cyrarex.pocketserver.network

object LanAddress {
    fun isWifiInterfaceName(name: String): Boolean =
        name.startsWith("wlan", ignoreCase = true)

    fun isEthernetInterfaceName(name: String): Boolean =
        name.startsWith("eth", ignoreCase = true)

    fun isLanInterfaceName(name: String): Boolean =
        isWifiInterfaceName(name) || isEthernetInterfaceName(name)

    // A dotted IPv4 literal a LAN client can reach: not 0/8, loopback, link-local, multicast or reserved.
    fun isAdvertisableIpv4(address: String): Boolean {
        val octets = octets(address) ?: return false
        return when {
            octets[0] == 0 || octets[0] == 127 -> false
            octets[0] == 169 && octets[1] == 254 -> false
            octets[0] >= 224 -> false
            else -> true
        }
    }

    // Drops repeats and unadvertisable addresses; private ranges first (192.168, 10, 172.16/12), then
    // the rest. The sort is stable, so callers' Wi-Fi-first order holds within each rank.
    fun prioritize(addresses: Iterable<String>): List<String> =
        addresses.distinct().filter(::isAdvertisableIpv4).sortedBy(::rank)

    private fun rank(address: String): Int {
        val octets = octets(address) ?: return 3
        return when {
            octets[0] == 192 && octets[1] == 168 -> 0
            octets[0] == 10 -> 1
            octets[0] == 172 && octets[1] in 16..31 -> 2
            else -> 3
        }
    }

    private fun octets(address: String): List<Int>? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        return parts.map { part ->
            if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
            part.toInt().takeIf { it <= 255 } ?: return null
        }
    }
}
