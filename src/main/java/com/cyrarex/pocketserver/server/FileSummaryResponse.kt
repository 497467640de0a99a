/*
 * Serializable summary keyed by a required path, with an optional title, description and excerpt
 * that default to null.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class FileSummaryResponse(
    val path: String,
    val title: String? = null,
    val description: String? = null,
    val excerpt: String? = null,
)
