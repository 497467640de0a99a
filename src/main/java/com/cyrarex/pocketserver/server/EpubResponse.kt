/*
 * Serializable EPUB summary: path, title, optional author, and a chapter list that defaults to
 * empty.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class EpubResponse(
    val path: String,
    val title: String,
    val author: String? = null,
    val chapters: List<EpubChapterResponse> = emptyList()
)
