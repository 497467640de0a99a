/*
 * Plain workspace record, not marked serializable; passwordConfigured is true unless given.
 */
package com.cyrarex.pocketserver.server

data class WorkspaceInfo(val id: String, val name: String, val description: String, val requiresPassword: Boolean, val enabled: Boolean, val builtIn: Boolean, val passwordConfigured: Boolean = true)
