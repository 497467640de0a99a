/*
 * Serializable log request: a required message plus string pairs, empty when omitted.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class DebugLogRequest(
    val message: String,
    val data: Map<String, String> = emptyMap()
)
