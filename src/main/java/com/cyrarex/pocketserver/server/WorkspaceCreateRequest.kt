/*
 * Serializable body for creating a workspace; description may be left out.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceCreateRequest(val name: String, val description: String = "", val password: String)
