/*
 * Serializable session state; the token defaults to null, while authRequired and configured both
 * default to true.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val authenticated: Boolean,
    val token: String? = null,
    val authRequired: Boolean = true,
    val configured: Boolean = true,
)
