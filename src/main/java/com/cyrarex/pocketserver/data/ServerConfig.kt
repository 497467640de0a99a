/*
 * Immutable bundle of server settings whose defaults leave only plain HTTP on, with HTTPS,
 * discovery, access tokens and the IP whitelist off until set.
 */
package com.cyrarex.pocketserver.data

/**
 * As a data class, changes come from copy(), and equality compares every field, including the
 * whitelist's contents.
 */
data class ServerConfig(
    val rootPath: String? = null,
    val httpsPort: Int = DEFAULT_HTTPS_PORT,
    val httpsEnabled: Boolean = false,
    val httpPort: Int = DEFAULT_HTTP_PORT,
    val httpEnabled: Boolean = true,
    val discoveryEnabled: Boolean = false,
    val backgroundRunningEnabled: Boolean = true,
    val accessTokenEnabled: Boolean = false,
    val pinSalt: String? = null,
    val pinHash: String? = null,
    val adminSalt: String? = null,
    val adminHash: String? = null,
    val workspacesJson: String? = null,
    val ipWhitelistEnabled: Boolean = false,
    val ipWhitelist: List<String> = emptyList()
)
