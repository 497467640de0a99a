/*
 * Optional fields for a workspace update; a null field is left out when serialized.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceUpdateRequest(
    val name: String? = null,
    val description: String? = null,
    val password: String? = null,
    val enabled: Boolean? = null,
)
