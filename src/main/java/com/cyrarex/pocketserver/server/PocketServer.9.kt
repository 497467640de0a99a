package com.cyrarex.pocketserver.server

import android.content.Context
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.streamIo
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.InputStream
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.withContext

// This part of the file's top-level functions covers matching entity tags, parsing byte
// ranges, copying and skipping stream data, choosing content types, building content
// disposition headers and reading web assets.

internal fun String?.matchesEntityTag(entityTag: String): Boolean = when {
    this == null -> false
    this == "*" -> true
    else -> split(',').any { it.trim() == entityTag }
}

private fun parseByteRange(header: String?, size: Long): ByteRangeResult {
    if (header == null) return ByteRangeResult.None
    // An empty file cannot satisfy any range, so a present header is Invalid rather than None.
    if (size <= 0L || !header.startsWith("bytes=")) return ByteRangeResult.Invalid
    val ranges = header.removePrefix("bytes=").split(',')
    // Multi-range requests are rejected rather than served as multipart.
    if (ranges.size != 1) return ByteRangeResult.Invalid
    val parts = ranges[0].trim().split('-', limit = 2)
    if (parts.size != 2) return ByteRangeResult.Invalid
    val start = parts[0].trim()
    val end = parts[1].trim()
    if (start.isEmpty() && end.isEmpty()) return ByteRangeResult.Invalid
    return if (start.isEmpty()) {
        val suffix = end.toLongOrNull() ?: return ByteRangeResult.Invalid
        if (suffix <= 0L) return ByteRangeResult.Invalid
        // A suffix larger than the file starts at 0: size 1000 with "bytes=-200" gives 800..999,
        // and "bytes=-5000" gives 0..999.
        ByteRangeResult.Valid(ByteRange((size - suffix).coerceAtLeast(0L), size - 1L))
    } else {
        val rangeStart = start.toLongOrNull()
            ?.takeIf { it in 0 until size }
            ?: return ByteRangeResult.Invalid
        val rangeEnd = if (end.isEmpty()) size - 1L else {
            (end.toLongOrNull() ?: return ByteRangeResult.Invalid).coerceAtMost(size - 1L)
        }
        if (rangeEnd < rangeStart) return ByteRangeResult.Invalid
        ByteRangeResult.Valid(ByteRange(rangeStart, rangeEnd))
    }
}

private suspend fun InputStream.skipFully(bytes: Long): Boolean = withContext(streamIo) {
    var remaining = bytes
    while (remaining > 0L) {
        val skipped = skip(remaining)
        if (skipped > 0L) {
            remaining -= skipped
        } else {
            // skip may return 0 without reaching end of stream, so one byte is read to tell a
            // stall from EOF; hitting EOF first returns false.
            if (read() < 0) return@withContext false
            remaining -= 1L
        }
    }
    true
}

private suspend fun ByteWriteChannel.copyFrom(input: InputStream, length: Long?) {
    val buffer = ByteArray(65_536)
    var remaining = length
    // A null length copies to EOF; otherwise each read is capped by the bytes still owed, e.g. 100
    // remaining reads at most 100.
    while (remaining == null || remaining > 0) {
        val maxRead = remaining?.coerceAtMost(buffer.size.toLong())?.toInt() ?: buffer.size
        val bytesRead = withContext(streamIo) {
            val read = input.read(buffer, 0, maxRead)
            // A zero-byte read is retried as a single-byte read so the loop neither spins nor
            // mistakes it for EOF; -1 ends the copy.
            if (read != 0) read else {
                val next = input.read()
                if (next < 0) -1 else {
                    buffer[0] = next.toByte()
                    1
                }
            }
        }
        if (bytesRead < 0) break
        writeFully(buffer, 0, bytesRead)
        if (remaining != null) remaining -= bytesRead
    }
}

// 拡張子から表示用の ContentType を決める。`ogg` は端末の MIME が audio/ または video/ のときだけ
// それを使い、それ以外は audio/ogg にする。未対応の拡張子は端末の MIME を使い、
// 無ければオクテット ストリームを返す。
fun viewContentType(fileName: String, mime: String?): ContentType =
    when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "ogg" -> ContentType.parse(
            mime?.takeIf { it.startsWith("audio/") || it.startsWith("video/") } ?: "audio/ogg"
        )
        "svg" -> ContentType.parse("image/svg+xml")
        "srt" -> ContentType.parse("text/plain; charset=UTF-8")
        "txt" -> ContentType.parse("text/plain; charset=UTF-8")
        "vtt" -> ContentType.parse("text/vtt; charset=UTF-8")
        "html", "htm" -> ContentType.parse("text/html; charset=UTF-8")
        "css" -> ContentType.Text.CSS
        "js", "mjs" -> ContentType.Text.JavaScript
        "json" -> ContentType.Application.Json
        "png" -> ContentType.Image.PNG
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "gif" -> ContentType.Image.GIF
        "bmp" -> ContentType.parse("image/bmp")
        "ico" -> ContentType.parse("image/x-icon")
        "webp" -> ContentType.parse("image/webp")
        "avif" -> ContentType.parse("image/avif")
        "flac" -> ContentType.parse("audio/flac")
        "aac" -> ContentType.parse("audio/aac")
        "aif", "aiff" -> ContentType.parse("audio/aiff")
        "amr" -> ContentType.parse("audio/amr")
        "m4a" -> ContentType.parse("audio/mp4")
        "mid", "midi" -> ContentType.parse("audio/midi")
        "mp3" -> ContentType.parse("audio/mpeg")
        "oga" -> ContentType.parse("audio/ogg")
        "opus" -> ContentType.parse("audio/ogg")
        "wav" -> ContentType.parse("audio/wav")
        "wma" -> ContentType.parse("audio/x-ms-wma")
        "weba" -> ContentType.parse("audio/webm")
        "3g2" -> ContentType.parse("video/3gpp2")
        "3gp" -> ContentType.parse("video/3gpp")
        "avi" -> ContentType.parse("video/x-msvideo")
        "m4v" -> ContentType.parse("video/mp4")
        "mkv" -> ContentType.parse("video/x-matroska")
        "mp4" -> ContentType.parse("video/mp4")
        "mov" -> ContentType.parse("video/quicktime")
        "ogv" -> ContentType.parse("video/ogg")
        "webm" -> ContentType.parse("video/webm")
        "epub" -> ContentType.parse("application/epub+zip")
        "ttf" -> ContentType.parse("font/ttf")
        "woff" -> ContentType.parse("font/woff")
        "woff2" -> ContentType.parse("font/woff2")
        else -> mime?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
    }

// OPF が宣言した種別を優先し、無いか不正なら拡張子の表(viewContentType)へ。
internal fun epubContentType(mediaType: String?, fileName: String): ContentType {
    // A malformed declared type falls back to the extension table instead of throwing.
    return mediaType?.let { runCatching { ContentType.parse(it) }.getOrNull() }
        ?: viewContentType(fileName, null)
}

// 読書進捗のパスは形式だけを検査する: 長さ 2〜4096、先頭が '/'、空でないセグメントに分解できること。
internal fun isValidReadingProgressPath(path: String): Boolean =
    path.length in 2..4096 && path.startsWith('/') && runCatching {
        // A path that segments rejects by throwing counts as invalid.
        DirectFileStorage.segments(path).isNotEmpty()
    }.getOrDefault(false)

private fun contentDisposition(
    fileName: String,
    disposition: ContentDisposition = ContentDisposition.Attachment,
): String {
    // CR and LF are replaced so the name cannot break the header line.
    val safeName = fileName.replace('\r', '_').replace('\n', '_')
    // URLEncoder turns spaces into '+', which filename* does not decode, so they become %20.
    val utf8 = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")
    return disposition.withParameter(
        ContentDisposition.Parameters.FileName,
        safeName,
    ).withParameter(
        ContentDisposition.Parameters.FileNameAsterisk,
        "UTF-8''$utf8",
    ).toString()
}

private fun Context.readWebAsset(path: String): ByteArray =
    assets.open(path).use { it.readBytes() }
