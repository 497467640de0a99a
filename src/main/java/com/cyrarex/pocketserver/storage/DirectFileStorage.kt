package com.cyrarex.pocketserver.storage

import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers

private const val STREAM_BUFFER_SIZE = 64 * 1024
/**
 * Public and shared: at most two streaming tasks run at once on the IO pool.
 */
val streamIo = Dispatchers.IO.limitedParallelism(2)
private val metadataIo = Dispatchers.IO.limitedParallelism(2)
private const val MAX_THUMB_CACHE_ENTRIES = 64
private const val MAX_CACHED_FILE_BYTES = 2L * 1024 * 1024
private const val MAX_FILE_CACHE_TOTAL_BYTES = 16 * 1024 * 1024
private const val HTML_SUMMARY_BYTES = 64 * 1024
private const val MAX_EDITABLE_TEXT_BYTES = 4L * 1024 * 1024

private val EDITABLE_TEXT_EXTENSIONS = setOf(
    "conf",
    "config",
    "csv",
    "css",
    "htm",
    "html",
    "ini",
    "js",
    "json",
    "log",
    "markdown",
    "md",
    "mjs",
    "properties",
    "text",
    "tsv",
    "txt",
    "xml",
    "yaml",
    "yml"
)

/**
 * Directories sort first (false orders before true), then by case-insensitive name; the exact name
 * breaks ties, so "B" precedes "b".
 */
fun sortFileEntries(entries: List<FileEntry>): List<FileEntry> =
    entries.sortedWith(
        compareBy<FileEntry> { it.type != "directory" }
            .thenBy { it.name.lowercase() }
            .thenBy { it.name }
    )

fun copyFileStream(input: InputStream, output: OutputStream) {
    input.copyTo(output, STREAM_BUFFER_SIZE)
}
