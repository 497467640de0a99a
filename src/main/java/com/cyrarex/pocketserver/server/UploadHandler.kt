package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.setFormFieldLimit
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

/**
 * Handles a multipart upload for an admin session. Each file part is written to storage as soon as
 * it arrives, and one summary of all parts is returned.
 */
internal class UploadHandler(
    private val adminSessions: SessionStore,
    private val admin: PinDigest?,
    private val workspaces: WorkspaceRegistry,
    private val configStore: ConfigStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val workspaceSessions: SessionStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        if (!requireAdmin(context.call, adminSessions, admin != null)) return
        synchronizeWorkspaceState(
            workspaces,
            configStore,
            workspaceSessionIds,
            workspaceSessions,
        )
        // Raises the form limit to 5 GiB (5 * 1024^3 = 5,368,709,120 bytes) for the whole
        // multipart body.
        context.call.setFormFieldLimit(5L * 1024 * 1024 * 1024)
        val multipart = context.call.receive<MultiPartData>()
        // The "path" and "workspace" fields apply only to file parts that come after them in the
        // stream. A file sent before them goes to "/" in "personal".
        var targetPath = "/"
        var targetWorkspaceId = "personal"
        val pendingFiles = ArrayDeque<Pair<MultipartFileTarget, PartData.FileItem>>()
        var uploadedCount = 0
        var skippedCount = 0
        var failedCount = 0
        val errors = mutableListOf<String>()
        multipart.forEachPart { part ->
            when {
                part is PartData.FormItem && part.name == "path" -> {
                    targetPath = part.value
                    part.dispose()
                }
                part is PartData.FormItem && part.name == "workspace" -> {
                    targetWorkspaceId = part.value
                    part.dispose()
                }
                part is PartData.FileItem -> {
                    // The workspace id comes from the file's own name when given, with
                    // targetWorkspaceId as the fallback.
                    val target = MultipartFileTargetParser.parse(part.originalFileName, targetWorkspaceId)
                    if (target.rejectionReason != null || target.relativePath == null) {
                        part.dispose()
                        failedCount += 1
                        errors.add("${target.displayName}: ${target.rejectionReason ?: "invalid upload target"}")
                        return@forEachPart
                    }
                    // pendingFiles only grows in this loop, so its size counts every accepted file
                    // part, including ones that fail later. Past MAX_BATCH_UPLOAD_FILES, further
                    // files are rejected.
                    if (pendingFiles.size >= MAX_BATCH_UPLOAD_FILES) {
                        part.dispose()
                        failedCount += 1
                        errors.add("${target.displayName}: too many files in one upload")
                        return@forEachPart
                    }
                    pendingFiles.add(target to part)
                    // Every path out of this block, including the early return, reaches the
                    // finally and disposes the part.
                    try {
                        val config = workspaces.find(target.workspaceId)
                        if (config == null || !config.enabled) {
                            failedCount += 1
                            errors.add("${target.workspaceId}: workspace not found or disabled")
                            return@forEachPart
                        }
                        val storage = workspaces.storage(config)
                        // Files are stored one at a time, so a later failure does not undo earlier
                        // uploads.
                        val result = storage.uploadFiles(
                            workspaceId = target.workspaceId,
                            directoryPath = targetPath,
                            files = listOf(target.relativePath!! to part.provider()),
                            maxBytesPerFile = MAX_UPLOAD_FILE_BYTES,
                        )
                        uploadedCount += result.uploaded.size
                        skippedCount += result.skipped.size
                        failedCount += result.failed.size
                        // Skipped and failed entries both go into errors, but each is counted
                        // under its own kind.
                        errors += result.skipped
                        errors += result.failed
                    } finally {
                        part.dispose()
                    }
                }
                else -> part.dispose()
            }
        }
        context.call.respond(UploadResponse(uploadedCount, skippedCount, failedCount, errors))
    }
}
