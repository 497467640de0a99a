/*
 * Serializable holder for the single password field sent to a workspace login.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceLoginRequest(val password: String)
