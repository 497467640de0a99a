/*
 * Serializable request body carrying the password for admin login.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class AdminLoginRequest(
    val password: String
)
