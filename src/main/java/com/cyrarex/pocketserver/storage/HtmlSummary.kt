package com.cyrarex.pocketserver.storage

/**
 * Each field is null when absent or blank, otherwise whitespace-collapsed and length-capped.
 */
internal data class HtmlSummary(
    val title: String?,
    val description: String?,
    val excerpt: String? = null,
)
