package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.http.content.MultiPartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.formFieldLimit
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Handles a multipart upload for an admin session. Each file part is written to storage as soon as
 * it arrives (by handleUploadPart), and one summary of all parts is returned.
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
        if (!context.call.requireAdmin(adminSessions, admin != null)) return
        synchronizeWorkspaceState(
            workspaces,
            configStore,
            workspaceSessionIds,
            workspaceSessions,
        )
        // Raises the form limit to 5 GiB (5 * 1024^3 = 5,368,709,120 bytes) for the whole
        // multipart body.
        context.call.formFieldLimit = UPLOAD_PART_LIMIT_BYTES
        val multipart = context.call.receive<MultiPartData>()
        // The "dir" and "workspace" fields apply only to file parts that come after them in the
        // stream. A file sent before them goes to "/" in "personal".
        val targetDir = Ref.ObjectRef<String>().apply { element = "/" }
        val targetWorkspaceId = Ref.ObjectRef<String>().apply { element = "personal" }
        val pendingRel = ArrayDeque<String>()
        val uploadedCount = Ref.IntRef()
        val skippedCount = Ref.IntRef()
        val failedCount = Ref.IntRef()
        val errors = mutableListOf<String>()
        // Files are stored one at a time, so a later failure does not undo earlier uploads.
        multipart.forEachPart { part ->
            handleUploadPart(
                part,
                targetDir,
                targetWorkspaceId,
                pendingRel,
                skippedCount,
                uploadedCount,
                failedCount,
                errors,
                context,
                workspaces,
            )
        }
        context.call.respond(UploadResponse(uploadedCount.element, skippedCount.element, failedCount.element, errors))
    }
}
