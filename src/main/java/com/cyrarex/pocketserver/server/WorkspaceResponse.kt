/*
 * Holds one workspace's identity, description and access flags as a kotlinx-serializable value.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

/**
 * Decoded input missing flag keys gets the defaults: password required and configured, enabled,
 * not built-in.
 */
@Serializable
data class WorkspaceResponse(
    val id: String,
    val name: String,
    val description: String = "",
    val requiresPassword: Boolean = true,
    val enabled: Boolean = true,
    val builtIn: Boolean = false,
    val passwordConfigured: Boolean = true,
)
