/*
 * Summary fields from `HtmlSummaries`, each null when absent or blank.
 */
package com.cyrarex.pocketserver.storage

data class HtmlSummary(
    val title: String?,
    val description: String?,
    val excerpt: String? = null,
)
