package com.cyrarex.pocketserver.server

import android.util.Log
import com.cyrarex.pocketserver.storage.CachedFile
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.defaultForFileExtension
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes

private fun ApplicationCall.locale(): AppLocale = appLocale(request.cookies[LocaleCookie])

fun normalizeWebsiteStoragePath(path: String): String {
    val normalized = path
        .replace('\\', '/')
        .trim()
        .trimStart('/')
        .ifEmpty { "index.html" }
    val segments = normalized.split('/').filter { it.isNotEmpty() }
    require(segments.isNotEmpty()) { "Invalid website path" }
    require(segments.all { it != "." && it != ".." }) { "Invalid website path" }
    return segments.joinToString("/")
}

private fun websiteRootDirectoryCandidates(path: String): List<String> {
    val segments = normalizeWebsiteStoragePath(path).trim('/').split('/').filter { it.isNotEmpty() }
    return if (segments.isEmpty()) {
        listOf("/")
    } else {
        (segments.size - 1 downTo 0).map { count ->
            if (count == 0) "/" else "/" + segments.take(count).joinToString("/")
        }
    }
}

private fun websitePathDepth(path: String): Int =
    path.trim('/').takeIf { it.isNotEmpty() }?.split('/')?.size ?: 0

fun websiteRootDirectory(path: String): String {
    var segments = normalizeWebsiteStoragePath(path).trim('/').split('/').filter { it.isNotEmpty() }
    if (segments.isEmpty()) return "/"
    if ('.' in segments.last()) {
        segments = segments.dropLast(1)
    }
    return if (segments.isEmpty()) "/" else "/" + segments.joinToString("/")
}

internal fun String?.matchesEntityTag(entityTag: String): Boolean {
    val header = this ?: return false
    val tags = header.split(',').map { it.trim() }
    return tags.any {
        it == "*" || it == entityTag || it.removePrefix("W/") == entityTag.removePrefix("W/")
    }
}

fun viewContentType(fileName: String, mime: String?): ContentType {
    val extension = fileName.substringAfterLast('.', "").lowercase()
    return when {
        extension == "html" || extension == "htm" -> ContentType.Text.Html.withCharset(Charsets.UTF_8)
        extension == "css" -> ContentType.Text.CSS.withCharset(Charsets.UTF_8)
        extension == "js" -> ContentType.Text.JavaScript.withCharset(Charsets.UTF_8)
        extension == "json" -> ContentType.Application.Json.withCharset(Charsets.UTF_8)
        extension == "txt" || extension == "md" || extension == "log" -> ContentType.Text.Plain.withCharset(Charsets.UTF_8)
        else -> mime?.let { ContentType.parse(it) }
            ?: ContentType.defaultForFileExtension(extension.ifBlank { "bin" })
    }
}

private suspend fun ApplicationCall.respondCachedFile(
    file: CachedFile,
    disposition: ContentDisposition,
    websiteWorkspaceId: String? = null,
    websiteDirectory: String = "/",
) {
    val contentType = when (disposition) {
        ContentDisposition.Inline -> viewContentType(file.name, file.mime)
        else -> file.mime?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
    }
    val isInlineHtml = disposition == ContentDisposition.Inline && contentType.match(ContentType.Text.Html)
    // Website HTML and CSS get their asset paths rewritten for the workspace.
    val canRewriteWebsiteAssets = websiteWorkspaceId != null &&
        (isInlineHtml || contentType.match(ContentType.Text.CSS))
    val body = if (canRewriteWebsiteAssets) {
        val rewritten = rewriteWebsiteAssetPaths(
            file.bytes.toString(Charsets.UTF_8),
            requireNotNull(websiteWorkspaceId),
            websiteDirectory,
        )
        val withNavigation = if (isInlineHtml) {
            injectWebsiteWorkspaceNavigation(rewritten, requireNotNull(websiteWorkspaceId), locale())
        } else {
            rewritten
        }
        withNavigation.toByteArray(Charsets.UTF_8)
    } else {
        file.bytes
    }
    val entityTag = if (canRewriteWebsiteAssets) {
        "\"website-${body.contentHashCode()}\""
    } else {
        file.etag
    }
    response.headers.append(HttpHeaders.ETag, entityTag)
    response.headers.append(HttpHeaders.CacheControl, "private, max-age=3600")
    if (request.headers[HttpHeaders.IfNoneMatch].matchesEntityTag(entityTag)) {
        Log.i("PocketServer.Http", "304 ${file.name} cache")
        respond(HttpStatusCode.NotModified)
        return
    }
    if (!isInlineHtml) {
        response.headers.append(
            HttpHeaders.ContentDisposition,
            contentDisposition(file.name, disposition),
        )
    }
    respondBytes(body, contentType)
}

private fun contentDisposition(fileName: String, disposition: ContentDisposition): String {
    val safeName = fileName.replace("\\", "_").replace("/", "_")
    val ascii = safeName.map { if (it.code in 32..126) it else '_' }.joinToString("")
    val encoded = java.net.URLEncoder.encode(safeName, Charsets.UTF_8).replace("+", "%20")
    return buildString {
        append(disposition.disposition)
        append("; filename=\"")
        append(ascii)
        append("\"; filename*=UTF-8''")
        append(encoded)
    }
}
