/*
 * Holds one EPUB chapter's href, display title and media type.
 */
package com.cyrarex.pocketserver.storage

data class EpubChapter(
    val href: String,
    val title: String,
    val mediaType: String,
)
