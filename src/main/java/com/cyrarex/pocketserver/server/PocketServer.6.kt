package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.storage.DirectFileStorage
import io.ktor.http.ContentType
import java.net.URI

/**
 * Caps how much HTML is read into memory, 16 × 1024 × 1024 = 16,777,216 bytes; larger files are
 * not treated as website pages.
 */
private const val MAX_WEBSITE_HTML_BYTES: Long = 16L * 1024L * 1024L

// Build-output directories that mark a folder as a bundled website.
private val WEBSITE_BUNDLE_DIRECTORIES = listOf("_astro", "_next")

private suspend fun findWebsiteEntryPath(storage: DirectFileStorage, path: String): String? {
    val normalizedPath = normalizeWebsiteStoragePath(path)
    // An exact file match wins over its index candidates.
    if (websiteFileExists(storage, normalizedPath)) return normalizedPath
    return websiteIndexCandidates(normalizedPath).firstOrNull { candidate ->
        websiteFileExists(storage, candidate)
    }
}

private suspend fun readWebsiteHtml(storage: DirectFileStorage, path: String): String? {
    // A cached copy is used first; its bytes are returned without the size cap.
    val cachedFile = runCatching { storage.cachedFile(path) }.getOrNull()
    if (cachedFile != null) {
        if (!viewContentType(cachedFile.name, cachedFile.mime).match(ContentType.Text.Html)) return null
        return cachedFile.bytes.toString(Charsets.UTF_8)
    }
    val file = runCatching { storage.openFile(path) }.getOrNull() ?: return null
    try {
        // An unknown size is rejected, since the cap cannot be checked before reading.
        val size = file.size ?: return null
        if (size > MAX_WEBSITE_HTML_BYTES) return null
        if (!viewContentType(file.name, file.mime).match(ContentType.Text.Html)) return null
        return file.openInputAt(0).input.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        }
    } finally {
        // Runs on every early return too, so the opened file is always closed.
        file.close()
    }
}

private suspend fun websiteResourceExists(
    storage: DirectFileStorage,
    websiteDirectory: String,
    rootRelativePath: String
): Boolean {
    // Decode percent-escapes in the path; fall back to the raw path if it is not a valid URI.
    val decodedPath = runCatching { URI("http://localhost$rootRelativePath").path }
        .getOrDefault(rootRelativePath)
    // Skips the prefix at the root so paths never start with "//".
    val filePath = if (websiteDirectory == "/") {
        decodedPath
    } else {
        websiteDirectory + decodedPath
    }
    if (websiteFileExists(storage, filePath)) return true
    if (websiteIndexExists(storage, filePath)) return true
    return false
}

private suspend fun websiteFileExists(storage: DirectFileStorage, path: String): Boolean {
    return storage.isReadableFile(path)
}

private suspend fun websiteIndexExists(storage: DirectFileStorage, directory: String): Boolean {
    return websiteIndexCandidates(directory).any { candidate ->
        websiteFileExists(storage, candidate)
    }
}

private suspend fun websiteHasBundleDirectory(storage: DirectFileStorage, directory: String): Boolean {
    return WEBSITE_BUNDLE_DIRECTORIES.any { bundleName ->
        val bundlePath = if (directory == "/") "/$bundleName" else "$directory/$bundleName"
        storage.isReadableDirectory(bundlePath)
    }
}
