/*
 * Serializable response wrapping one optional ReadingProgressRecord, with progress defaulting to
 * null when not given.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ReadingProgressRecord
import kotlinx.serialization.Serializable

@Serializable
data class ReadingProgressResponse(
    val progress: ReadingProgressRecord? = null
)
