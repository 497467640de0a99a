package com.cyrarex.pocketserver.server

import android.util.Log
import com.cyrarex.pocketserver.storage.OpenedFile
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import kotlin.io.use

/**
 * 把已打开的文件作为响应输出：处理条件请求（ETag / If-None-Match / If-Range）、
 * 字节范围和流式正文。
 */
internal suspend fun ApplicationCall.respondStoredFile(
    file: OpenedFile,
    disposition: ContentDisposition
) {
    val contentType =
        if (disposition == ContentDisposition.Inline) viewContentType(file.name, file.mime)
        else file.mime?.let(ContentType::parse) ?: ContentType.Application.OctetStream
    val etag = entityTag(file)
    val rangeHeader = request.headers[HttpHeaders.Range]
    val size = file.size
    // Ranges apply only when the size is known. A Range header that is missing or cannot be parsed
    // yields the whole file.
    val rangeResult = when {
        size == null -> ByteRangeResult.None
        // If-Range 与当前 ETag 不符时忽略 Range，返回整个文件
        request.headers[HttpHeaders.IfRange].let { it != null && etag != null && it != etag } ->
            ByteRangeResult.None
        else -> parseByteRange(rangeHeader, size) ?: ByteRangeResult.None
    }
    if (file.size != null) {
        response.headers.append(HttpHeaders.AcceptRanges, "bytes")
    }
    val htmlDocument = disposition == ContentDisposition.Inline &&
        contentType.match(ContentType.Text.Html)
    if (etag != null) {
        response.headers.append(HttpHeaders.ETag, etag)
        // 私有缓存一小时，不落进共享代理。
        response.headers.append(HttpHeaders.CacheControl, "private, max-age=3600")
        // This runs before the Range outcome, so a matching tag answers 304 even when the Range
        // header is invalid.
        if (request.headers[HttpHeaders.IfNoneMatch].matchesEntityTag(etag)) {
            Log.i("PocketServer.Http", "304 ${file.name} ifNoneMatch=${request.headers[HttpHeaders.IfNoneMatch]}")
            // The file is closed before each early response because the writer block that would
            // close it never runs.
            file.close()
            respond(HttpStatusCode.NotModified)
            return
        }
    }
    if (rangeResult is ByteRangeResult.Invalid) {
        file.close()
        file.size?.let { totalSize ->
            response.headers.append(HttpHeaders.ContentRange, "bytes */$totalSize")
        }
        respond(HttpStatusCode(416, "Range Not Satisfiable"))
        return
    }
    val range = (rangeResult as? ByteRangeResult.Valid)?.range
    val start = range?.start ?: 0L
    // A null length means the size is unknown, so the body is streamed without Content-Length.
    val length = range?.length ?: file.size
    val status = if (range == null) {
        HttpStatusCode.OK
    } else {
        response.headers.append(
            HttpHeaders.ContentRange,
            "bytes ${range.start}-${range.endInclusive}/${file.size}"
        )
        HttpStatusCode.PartialContent
    }
    // 内联 HTML 不附加 Content-Disposition。
    if (!htmlDocument) {
        response.headers.append(
            HttpHeaders.ContentDisposition,
            contentDisposition(file.name, disposition)
        )
    }
    try {
        respondBytesWriter(contentType, status, length) {
            try {
                val opened = file.openInputAt(start)
                opened.input.use { stream ->
                    if (!opened.positioned && !stream.skipFully(start)) return@respondBytesWriter
                    copyFrom(stream, length)
                }
            } finally {
                file.close()
            }
        }
    } catch (throwable: Throwable) {
        // 写出失败时释放文件后再抛出。
        file.close()
        throw throwable
    }
}

/**
 * The tag is null without a modification time, so ETag, Cache-Control and If-None-Match handling
 * are skipped. An unknown size is written as -1; for example, size 1024 with modifiedAt 5 gives
 * "1024-5" in quotes.
 */
private fun entityTag(file: OpenedFile): String? {
    val modifiedAt = file.modifiedAt ?: return null
    return "\"${file.size ?: -1L}-$modifiedAt\""
}
