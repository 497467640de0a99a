/*
 * Keeps the workspace configurations under one lock and maps each to a canonical directory beneath
 * a single root, caching one DirectFileStorage per workspace id. Reads and updates go through the
 * same lock, and every update drops cached storages whose ids have left the list. Preparing first
 * moves legacy workspace directories into place and sweeps stray root entries into the personal
 * directory. It then creates or checks each directory and keeps only usable configs, failing
 * outright when a built-in one ("personal" or "work") is unusable. Extension functions turn
 * configs and infos into response objects.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.LEGACY_VISIBLE_WORKSPACE_DIRECTORY
import com.cyrarex.pocketserver.data.PERSONAL_WORKSPACE_DIRECTORY
import com.cyrarex.pocketserver.data.WORK_WORKSPACE_DIRECTORY
import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.data.isValidWorkspaceDirectoryName
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.StorageException
import java.io.File
import java.util.UUID

class WorkspaceRegistry(
    rootPath: String,
    initial: List<WorkspaceConfig>,
) {
    /**
     * Canonicalized once, so the containment check in directoryFor compares resolved paths. If
     * canonicalization throws, construction fails with Unavailable.
     */
    private val root = runCatching { File(rootPath).canonicalFile }.getOrElse { throw StorageException.Unavailable() }
    private val lock = Any()
    private var configs: List<WorkspaceConfig> = initial
    /**
     * Keyed by workspace id and only touched while holding lock.
     */
    private val storages = mutableMapOf<String, DirectFileStorage>()

    init {
        // Construction does not touch the filesystem; migration and directory checks happen only
        // in prepareDirectories or reloadAndPrepare.
        reload(initial)
    }

    fun snapshot(): List<WorkspaceConfig> = synchronized(lock) { configs }
    fun publicSnapshot(): List<WorkspaceInfo> = snapshot().filter { it.enabled }.map { it.info() }
    fun adminSnapshot(): List<WorkspaceInfo> = snapshot().map { it.info() }
    fun find(id: String?): WorkspaceConfig? = synchronized(lock) {
        // A null id falls back to the personal workspace.
        configs.firstOrNull { it.id == (id ?: "personal") }
    }

    fun storage(config: WorkspaceConfig): DirectFileStorage = synchronized(lock) {
        // Created lazily and reused until the id leaves configs. If directoryFor throws
        // InvalidPath, nothing is cached.
        storages.getOrPut(config.id) {
            DirectFileStorage(directoryFor(config).path)
        }
    }

    fun prepareDirectories(createMissingCustomWorkspaces: Boolean = true): List<WorkspaceConfig> = synchronized(lock) {
        prepareDirectoriesLocked(createMissingCustomWorkspaces)
    }

    fun reloadAndPrepare(
        updated: List<WorkspaceConfig>,
        createMissingCustomWorkspaces: Boolean = true,
    ): List<WorkspaceConfig> = synchronized(lock) {
        configs = updated
        // Prunes stale cache entries before preparing, so a removed workspace never keeps its old
        // storage.
        storages.keys.retainAll(updated.map { it.id }.toSet())
        prepareDirectoriesLocked(createMissingCustomWorkspaces)
    }

    // Caller must hold the lock.
    private fun prepareDirectoriesLocked(createMissingCustomWorkspaces: Boolean): List<WorkspaceConfig> {
        // Workspace directories are migrated first, so the legacy containers can be emptied and
        // removed at the end of the personal migration.
        migrateLegacyWorkspaceDirectories()
        migrateLegacyPersonalDirectory()
        val valid = buildList {
            for (config in configs) {
                val directory = directoryFor(config)
                if (!directory.exists()) {
                    // Without creation, a missing custom workspace is silently dropped, while
                    // built-ins are still created.
                    if (!createMissingCustomWorkspaces && !isBuiltIn(config)) continue
                    // Tolerates mkdirs failing because the directory appeared meanwhile.
                    if (!directory.mkdirs() && !directory.isDirectory) throw StorageException.Unavailable()
                }
                if (!directory.isDirectory || !directory.canRead()) {
                    // A failing built-in aborts before configs is replaced by the filtered list.
                    if (isBuiltIn(config)) throw StorageException.Unavailable()
                    continue
                }
                add(config)
            }
        }
        configs = valid
        storages.keys.retainAll(valid.map { it.id }.toSet())
        return configs
    }

    /**
     * Drops custom workspaces whose directory vanished instead of recreating them.
     */
    fun synchronizeWithFilesystem(): List<WorkspaceConfig> = prepareDirectories(createMissingCustomWorkspaces = false)

    fun reload(updated: List<WorkspaceConfig>) {
        synchronized(lock) {
            configs = updated
            storages.keys.retainAll(updated.map { it.id }.toSet())
        }
    }

    /**
     * A random UUID without dashes gives 32 hex characters.
     */
    fun createWorkspaceId(): String = UUID.randomUUID().toString().replace("-", "")

    // Resolves the workspace directory under root, rejecting paths that escape it.
    fun directoryFor(config: WorkspaceConfig): File {
        val relative = config.relativeDirectory.trim().replace('\\', '/')
        // && binds tighter than ||. Personal and work must use their fixed directories, and any
        // other id needs a valid directory name.
        if (config.id == "personal" && relative != PERSONAL_WORKSPACE_DIRECTORY ||
            config.id == "work" && relative != WORK_WORKSPACE_DIRECTORY ||
            config.id != "personal" && config.id != "work" && !isValidWorkspaceDirectoryName(relative)
        ) throw StorageException.InvalidPath()
        val segments = relative.split('/')
        // Rejects empty or absolute paths and any empty, "." or ".." segment, e.g. "a//b" or
        // "a/../b".
        if (relative.isEmpty() || relative.startsWith("/") || relative == "." || segments.any { it.isEmpty() || it == "." || it == ".." }) {
            throw StorageException.InvalidPath()
        }
        val candidate = File(root, relative).canonicalFile
        // Checking the canonical path catches symlinks that resolve outside root. The separator
        // suffix stops "/srv/root2" from passing for root "/srv/root".
        if (candidate != root && !candidate.path.startsWith(root.path + File.separator)) throw StorageException.InvalidPath()
        return candidate
    }

    fun isReservedPersonalPath(path: String): Boolean {
        // Only the first segment after leading slashes counts, so "/.pocketserver/x" and
        // "workspaces.json" are both reserved.
        val first = path.trimStart('/').split('/').firstOrNull().orEmpty()
        return first == PERSONAL_WORKSPACE_DIRECTORY ||
            first == WORK_WORKSPACE_DIRECTORY ||
            first == LEGACY_VISIBLE_WORKSPACE_DIRECTORY ||
            first == ".pocketserver-workspaces" ||
            first == ".pocketserver" ||
            first == "workspaces.json"
    }

    fun isWorkspaceDirectoryAvailable(name: String): Boolean {
        val normalized = name.trim()
        if (!isValidWorkspaceDirectoryName(normalized)) return false
        val collidesWithWorkspace = synchronized(lock) {
            // The config comparison ignores case. The existence check below follows the
            // filesystem's own case rules.
            configs.any { it.relativeDirectory.equals(normalized, ignoreCase = true) }
        }
        return !collidesWithWorkspace && !File(root, normalized).exists()
    }

    private fun migrateLegacyWorkspaceDirectories() {
        // Each non-personal workspace has two legacy locations. Either one is moved only if it
        // exists and is not already the current directory.
        configs.filter { it.id != "personal" }.forEach { config ->
            val current = directoryFor(config)
            listOf(
                File(root, "$LEGACY_VISIBLE_WORKSPACE_DIRECTORY/${config.id}").canonicalFile,
                File(root, ".pocketserver-workspaces/${config.id}").canonicalFile,
            ).forEach { legacy ->
                if (legacy.exists() && legacy != current) moveDirectory(legacy, current)
            }
        }
    }

    private fun migrateLegacyPersonalDirectory() {
        val target = File(root, PERSONAL_WORKSPACE_DIRECTORY).canonicalFile
        // Every root entry outside this set, meaning the workspace directories, the personal
        // target, the legacy containers and ".pocketserver", is moved into the personal directory.
        val excludedPaths = configs.filter { it.id != "personal" }
            .map { directoryFor(it).canonicalPath }
            .toMutableSet()
        excludedPaths.add(target.canonicalPath)
        excludedPaths.add(File(root, LEGACY_VISIBLE_WORKSPACE_DIRECTORY).canonicalPath)
        excludedPaths.add(File(root, ".pocketserver-workspaces").canonicalPath)
        excludedPaths.add(File(root, ".pocketserver").canonicalPath)
        // A regular file occupying the personal path cannot be migrated into.
        if (target.exists() && !target.isDirectory) throw StorageException.Unavailable()
        if (!target.exists() && !target.mkdirs()) throw StorageException.Unavailable()
        root.listFiles().orEmpty().forEach { source ->
            if (source.canonicalPath in excludedPaths) return@forEach
            val destination = File(target, source.name)
            moveEntry(source, destination)
        }
        // Legacy containers are removed only when empty, and a failed delete is ignored.
        listOf(File(root, LEGACY_VISIBLE_WORKSPACE_DIRECTORY), File(root, ".pocketserver-workspaces")).forEach { hiddenSource ->
            if (hiddenSource.isDirectory && hiddenSource.listFiles().orEmpty().isEmpty()) {
                hiddenSource.delete()
            }
        }
    }

    private fun moveDirectory(source: File, target: File) {
        if (!source.isDirectory) throw StorageException.Unavailable()
        if (!target.exists()) {
            target.parentFile?.takeIf { !it.exists() }?.mkdirs()
            // Fast path: a plain rename when the target does not exist yet.
            if (source.renameTo(target)) return
        }
        if (!target.isDirectory && !target.mkdirs()) throw StorageException.Unavailable()
        // Merges child by child. A name clash throws midway and leaves the earlier children
        // already moved.
        source.listFiles().orEmpty().forEach { child -> moveEntry(child, File(target, child.name)) }
        if (!source.delete()) throw StorageException.Unavailable()
    }

    private fun moveEntry(source: File, destination: File) {
        // Never overwrites an existing entry.
        if (destination.exists()) throw StorageException.Unavailable()
        if (!source.renameTo(destination)) {
            if (source.isDirectory) {
                // Rename can fail, for example across filesystems, so this falls back to copying
                // and then deleting the source.
                if (!source.copyRecursively(destination) || !source.deleteRecursively()) throw StorageException.Unavailable()
            } else {
                source.copyTo(destination)
                if (!source.delete()) throw StorageException.Unavailable()
            }
        }
    }

    private fun WorkspaceConfig.info(): WorkspaceInfo =
        WorkspaceInfo(id, name, description, requiresIndependentPassword, enabled, builtIn, id == "personal" || hasPassword)

    private fun isBuiltIn(config: WorkspaceConfig): Boolean =
        config.id == "personal" || config.id == "work"
}

fun WorkspaceInfo.toResponse() = WorkspaceResponse(
    id = id,
    name = name,
    description = description,
    requiresPassword = requiresPassword,
    enabled = enabled,
    builtIn = builtIn,
    passwordConfigured = passwordConfigured,
)

/**
 * Maps requiresIndependentPassword onto requiresPassword, as info() does.
 */
fun WorkspaceConfig.toResponse() = WorkspaceResponse(
    id = id,
    name = name,
    description = description,
    requiresPassword = requiresIndependentPassword,
    enabled = enabled,
    builtIn = builtIn,
    passwordConfigured = id == "personal" || hasPassword,
)
