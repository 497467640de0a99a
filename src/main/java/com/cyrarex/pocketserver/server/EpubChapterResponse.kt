/*
 * Serializable chapter entry with href, title and media type, all three required.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class EpubChapterResponse(
    val href: String,
    val title: String,
    val mediaType: String
)
