package com.cyrarex.pocketserver.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceConfig(
    val id: String,
    val name: String,
    val description: String = "",
    val relativeDirectory: String,
    val passwordSalt: String? = null,
    val passwordHash: String? = null,
    val enabled: Boolean = true,
    val builtIn: Boolean = false,
) {
    /**
     * A password counts only when both salt and hash are non-blank; either one null or blank means
     * no password.
     */
    val hasPassword: Boolean
        get() = !passwordSalt.isNullOrBlank() && !passwordHash.isNullOrBlank()

    // Every workspace except the personal one needs a password of its own
    val requiresIndependentPassword: Boolean
        get() = id != "personal"
}
