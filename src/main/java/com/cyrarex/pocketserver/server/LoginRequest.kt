/*
 * Holds the PIN string of a login request as a kotlinx.serialization data class.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(val pin: String)
