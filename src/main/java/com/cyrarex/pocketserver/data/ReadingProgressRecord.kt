/*
 * Describes one reading-progress entry for a path within a workspace; only those two fields lack
 * defaults.
 */
package com.cyrarex.pocketserver.data

import kotlinx.serialization.Serializable

/**
 * Decoding fills any absent optional field with its declared default.
 */
@Serializable
data class ReadingProgressRecord(
    val workspace: String,
    val path: String,
    val type: String = "ebook",
    val chapterIndex: Int = 0,
    val scrollRatio: Double = 0.0,
    val percent: Double = 0.0,
    val positionSeconds: Double = 0.0,
    val location: String? = null,
    val updatedAt: Long = 0L,
)
