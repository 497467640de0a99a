package com.cyrarex.pocketserver.server

import android.util.Log
import com.cyrarex.pocketserver.storage.CachedFile
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.OpenedFile
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.server.application.ApplicationCall

private fun htmlEscape(value: String): String = buildString(value.length) {
    value.forEach { char ->
        when (char) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(char)
        }
    }
}

private fun ApplicationCall.appendAuthCookie(name: String, value: String, maxAge: Int) {
    response.cookies.append(
        Cookie(
            name = name,
            value = value,
            encoding = CookieEncoding.RAW,
            maxAge = maxAge,
            path = "/",
            secure = isHttps(),
            httpOnly = true,
            extensions = mapOf("SameSite" to "Lax"),
        ),
    )
}

private suspend fun ApplicationCall.respondFile(
    storage: DirectFileStorage,
    path: String,
    disposition: ContentDisposition,
    websiteWorkspaceId: String? = null,
    websiteDirectory: String = "/",
) {
    // Video files skip the memory cache and are opened directly from storage.
    val cachedFile = if (shouldBypassFileCache(path)) null else storage.cachedFile(path)
    if (cachedFile != null) {
        Log.i("PocketServer.Http", "cache ${cachedFile.name} bytes=${cachedFile.size}")
        return respondCachedFile(cachedFile, disposition, websiteWorkspaceId, websiteDirectory)
    }
    val file = storage.openFile(path)
    val size = file.size
    // Small website text files (up to 16 MiB) are read into memory and served like cached files.
    if (websiteWorkspaceId != null && isWebsiteTextFile(file, disposition) && size != null && size <= 16L * 1024 * 1024) {
        val bytes = try {
            file.openInputAt(0).input.use { it.readBytes() }
        } finally {
            // The file is closed even when reading fails; on success the stream is closed by use
            // and then the file.
            file.close()
        }
        val injectedFile = CachedFile(
            name = file.name,
            bytes = bytes,
            mime = file.mime,
            modifiedAt = file.modifiedAt,
        )
        return respondCachedFile(injectedFile, disposition, websiteWorkspaceId, websiteDirectory)
    }
    respondStoredFile(file, disposition)
}

private fun isWebsiteTextFile(file: OpenedFile, disposition: ContentDisposition): Boolean {
    // Attachments are never treated as website text.
    if (disposition != ContentDisposition.Inline) return false
    val contentType = viewContentType(file.name, file.mime)
    return contentType.match(ContentType.Text.Html) || contentType.match(ContentType.Text.CSS)
}

fun shouldBypassFileCache(path: String): Boolean {
    // A name without a dot gives an empty extension and is never bypassed; case is ignored, so
    // "clip.MP4" gives "mp4" and returns true.
    val extension = path.substringAfterLast('.', "").lowercase()
    return extension in setOf("3gp", "3g2", "avi", "m4v", "mkv", "mov", "mp4", "ogg", "ogv", "webm")
}
