/*
 * Holds the server status, read-only flag, device details, HTTP/HTTPS ports and admin and
 * IP-whitelist settings as one kotlinx-serializable object.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

/**
 * Only status and readOnly have no defaults and are required, while the other fields fall back to
 * null or false when absent.
 */
@Serializable
data class HealthResponse(
    val status: String,
    val readOnly: Boolean,
    val deviceName: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val androidVersion: String? = null,
    val httpsPort: Int? = null,
    val httpsEnabled: Boolean = false,
    val httpPort: Int? = null,
    val httpEnabled: Boolean = false,
    val adminConfigured: Boolean = false,
    val ipWhitelistEnabled: Boolean = false
)
