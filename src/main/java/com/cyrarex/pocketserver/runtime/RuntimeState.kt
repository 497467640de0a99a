/*
 * Immutable snapshot of the server's runtime: lifecycle status, HTTP and HTTPS ports and flags,
 * addresses, mDNS name, fingerprints, lockout counts and access token. The defaults describe a
 * stopped server with nothing configured, and changes are made with copy.
 */
package com.cyrarex.pocketserver.runtime

data class RuntimeState(
    val status: RuntimeStatus = RuntimeStatus.STOPPED,
    val httpsPort: Int? = null,
    val httpsEnabled: Boolean = false,
    val httpPort: Int? = null,
    val httpEnabled: Boolean = false,
    val discoveryEnabled: Boolean = false,
    val addresses: List<String> = emptyList(),
    val mdnsName: String? = null,
    val certificateFingerprint: String? = null,
    val caFingerprint: String? = null,
    val message: String? = null,
    val lockedIpCount: Int = 0,
    val securityWarning: String? = null,
    val accessTokenEnabled: Boolean = false,
    val accessToken: String? = null,
)
