/*
 * Turns a StorageException into an HTTP error reply: it logs a warning naming the exception class,
 * request URI and message, picks a status and an apiError code and key from the exception's
 * subtype, then sets the status and sends the body. Because the when is an expression with no else
 * branch, a new StorageException subtype will not compile until it gets a branch here.
 */
package com.cyrarex.pocketserver.server

import android.util.Log

import com.cyrarex.pocketserver.storage.StorageException

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respond

internal suspend fun ApplicationCall.respondStorageException(error: StorageException) {
    Log.w(
        HTTP_LOG,
        "storage ${error::class.simpleName} uri=${request.uri} message=${error.message}",
    )
    // Most client-side problems map to 400. For example, FileTooLarge gives 413 while
    // TextFileTooLarge gives 400, FileAlreadyExists gives 409, ReadOnly gives 403 and Unavailable
    // gives 503.
    val (status, body) = when (error) {
        is StorageException.InvalidPath -> HttpStatusCode.BadRequest to
            apiError("invalid_path", "error.invalid_path")
        is StorageException.NotFound -> HttpStatusCode.NotFound to
            apiError("not_found", "error.not_found")
        is StorageException.FileAlreadyExists -> HttpStatusCode.Conflict to
            apiError("file_exists", "error.file_exists")
        is StorageException.NotDirectory -> HttpStatusCode.BadRequest to
            apiError("not_directory", "error.not_directory")
        is StorageException.NotFile -> HttpStatusCode.BadRequest to
            apiError("not_file", "error.not_file")
        is StorageException.Unavailable -> HttpStatusCode.ServiceUnavailable to
            apiError("storage_unavailable", "error.storage_unavailable")
        is StorageException.ReadOnly -> HttpStatusCode.Forbidden to
            apiError("read_only", "error.read_only")
        is StorageException.UnsupportedTextFile -> HttpStatusCode.BadRequest to
            apiError("unsupported_text_file", "error.unsupported_text_file")
        is StorageException.InvalidTextEncoding -> HttpStatusCode.BadRequest to
            apiError("invalid_text_encoding", "error.invalid_text_encoding")
        is StorageException.TextFileTooLarge -> HttpStatusCode.BadRequest to
            apiError("text_file_too_large", "error.text_file_too_large")
        is StorageException.FileTooLarge -> HttpStatusCode.PayloadTooLarge to
            apiError("file_too_large", "error.file_too_large")
    }
    // The status is set first, so respond sends the body with the mapped status.
    response.status(status)
    respond(body)
}
