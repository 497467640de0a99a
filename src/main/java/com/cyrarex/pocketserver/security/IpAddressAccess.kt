/*
 * Parses client IP addresses and checks them against a whitelist. Whitelist text is split on
 * commas and whitespace, and each entry is normalized to a canonical string. isAllowed normalizes
 * the client the same way, so both sides compare as equal strings, and loopback clients pass
 * regardless of the list.
 */
package com.cyrarex.pocketserver.security

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

object IpAddressAccess {
    fun parseWhitelist(value: String): List<String> =
        value.tokens()
            .mapNotNull(::normalize)
            .distinct()
            .toList()

    fun invalidEntries(value: String): List<String> =
        value.tokens()
            .filterNot { normalize(it) != null }
            .distinct()
            .toList()

    fun normalize(value: String): String? {
        val host = value.trim()
            .removePrefix("[")
            .removeSuffix("]")
            .substringBefore('%')
        if (host.isEmpty()) return null

        if (host.count { it == '.' } == 3) {
            val octets = host.split('.')
            if (octets.size != 4) return null
            val numbers = octets.map { it.toIntOrNull() ?: return null }
            if (numbers.any { it !in 0..255 }) return null
            return numbers.joinToString(".") { it.toString() }
        }
        // Host names without a colon are rejected here rather than resolved.
        if (!host.contains(':')) return null

        return when (val address = runCatching { InetAddress.getByName(host) }.getOrNull()) {
            is Inet4Address -> address.hostAddress
            is Inet6Address -> address.hostAddress?.substringBefore('%')?.lowercase(Locale.US)
            else -> null
        }
    }

    fun isAllowed(client: String, whitelist: Set<String>): Boolean {
        val normalized = normalize(client) ?: return false
        val isLoopback = runCatching { InetAddress.getByName(normalized).isLoopbackAddress }
            .getOrDefault(false)
        return isLoopback || normalized in whitelist
    }

    private fun String.tokens(): List<String> =
        split(Regex("[,\\s]+"))
            .map(String::trim)
            .filter(String::isNotEmpty)
}
