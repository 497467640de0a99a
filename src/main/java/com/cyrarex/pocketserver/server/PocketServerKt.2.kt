package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respondRedirect

// Tries each website path candidate in turn: resolves its root directory and serves the file.
// The first candidate that succeeds ends the search; otherwise the last storage error is rethrown.
internal suspend fun ApplicationCall.respondWebsiteFile(storage: DirectFileStorage, path: String, workspaceId: String) {
    var lastError: StorageException? = null
    for (candidate in websitePathCandidates(path)) {
        try {
            // The root directory is resolved per candidate because it depends on both the
            // candidate path and the Referer header.
            respondWebsiteFileAtPath(
                storage = storage,
                path = candidate,
                workspaceId = workspaceId,
                websiteDirectory = resolveWebsiteRootDirectory(
                    storage = storage,
                    path = candidate,
                    workspaceId = workspaceId,
                    referer = request.headers[HttpHeaders.Referrer]
                )
            )
            return
        } catch (error: StorageException.NotFile) {
            lastError = error
        } catch (error: StorageException.NotFound) {
            lastError = error
        }
    }
    // If there are no candidates at all, lastError stays null and NotFound is thrown.
    throw lastError ?: StorageException.NotFound()
}

// Serves the file at the given path, or, if the path is a directory, its first existing index page.
private suspend fun ApplicationCall.respondWebsiteFileAtPath(
    storage: DirectFileStorage,
    path: String,
    workspaceId: String,
    websiteDirectory: String
) {
    val filePath = normalizeWebsiteStoragePath(path)
    // Only NotFile falls back to the index lookup. NotFound propagates so the caller tries its
    // next path candidate.
    try {
        respondFile(storage, filePath, ContentDisposition.Inline, workspaceId, websiteDirectory)
        return
    } catch (error: StorageException.NotFile) {
        // Not a regular file: fall back to looking for an index page below it.
    }

    var indexPath: String? = null
    var lastError: StorageException? = null
    for (candidate in websiteIndexCandidates(filePath)) {
        try {
            // Opening and closing only checks that the candidate is a readable file. The file is
            // actually served later through respondFile.
            storage.openFile(candidate).close()
            indexPath = candidate
            break
        } catch (error: StorageException.NotFile) {
            lastError = error
        } catch (error: StorageException.NotFound) {
            lastError = error
        }
    }
    val resolvedIndex = indexPath ?: throw lastError ?: StorageException.NotFound()
    // This redirect only happens once an index exists, so a directory without an index still fails
    // instead of redirecting.
    if (websiteDirectoryNeedsRedirect(request.uri)) {
        respondRedirect(appendTrailingSlash(request.uri))
        return
    }
    respondFile(storage, resolvedIndex, ContentDisposition.Inline, workspaceId, websiteDirectory)
}
