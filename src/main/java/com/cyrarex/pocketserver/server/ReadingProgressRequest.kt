/*
 * Serializable body naming a workspace path and its reading position; omitted fields default to
 * type ebook, zero values and a null location.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ReadingProgressRequest(
    val workspace: String,
    val path: String,
    val type: String = "ebook",
    val chapterIndex: Int = 0,
    val scrollRatio: Double = 0.0,
    val percent: Double = 0.0,
    val positionSeconds: Double = 0.0,
    val location: String? = null
)
