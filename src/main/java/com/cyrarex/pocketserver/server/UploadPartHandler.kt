/*
 * Processes one multipart part of an upload and is called once per part. The mutable holders
 * passed in carry the target dir, the workspace, the queued relative paths and the counters from
 * one call to the next. Form fields only set state, so "dir", "workspace" and "rel" must arrive
 * before the file parts they apply to. Each file part is skipped, saved or counted as failed, and
 * no more than eight failure messages are kept.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.content.PartData
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlin.jvm.internal.Ref

suspend fun handleUploadPart(
    part: PartData,
    dir: Ref.ObjectRef<String>,
    workspaceId: Ref.ObjectRef<String>,
    pendingRel: ArrayDeque<String>,
    skipped: Ref.IntRef,
    uploaded: Ref.IntRef,
    failed: Ref.IntRef,
    errors: MutableList<String>,
    context: RoutingContext,
    workspaces: WorkspaceRegistry,
) {
    var rel: String? = null
    try {
        when (part) {
            is PartData.FormItem -> {
                when (part.name) {
                    "dir" -> dir.element = part.value
                    "workspace" -> workspaceId.element = part.value
                    "rel" -> pendingRel.addLast(part.value)
                }
            }
            is PartData.FileItem -> {
                // Paths are matched in order: with fields rel=a/x.txt then rel=b/y.txt, the first
                // file is saved as a/x.txt and the second as b/y.txt.
                rel = pendingRel.removeFirstOrNull() ?: part.originalFileName ?: "upload.bin"
                if (DirectFileStorage.shouldSkipUpload(rel)) {
                    skipped.element++
                    return
                }
                part.provider().toInputStream().use { input ->
                    val workspace = workspaces.find(workspaceId.element) ?: throw StorageException.NotFound()
                    if (!workspace.enabled) throw StorageException.NotFound()
                    if (
                        workspace.id == "personal" &&
                        (workspaces.isReservedPersonalPath(dir.element) ||
                            workspaces.isReservedPersonalPath("/" + rel.replace('\\', '/')))
                    ) {
                        throw StorageException.InvalidPath()
                    }
                    workspaces.storage(workspace).saveUpload(dir.element, rel, input)
                }
                uploaded.element++
            }
            else -> Unit
        }
    } catch (error: Exception) {
        failed.element++
        val name = rel ?: part.name ?: "file"
        errors += "$name: ${error.message ?: context.call.t("error.upload_failed")}"
        // The ninth message is appended and then dropped, so only the first eight failures are
        // reported.
        if (errors.size > 8) errors.removeAt(errors.lastIndex)
    } finally {
        // Disposing in finally releases the part on every exit, including the early return for
        // skipped files.
        part.dispose()
    }
}
