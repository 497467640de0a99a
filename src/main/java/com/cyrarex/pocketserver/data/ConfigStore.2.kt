package com.cyrarex.pocketserver.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val PERSONAL_WORKSPACE_ID = "personal"

const val WORK_WORKSPACE_ID = "work"

const val PERSONAL_WORKSPACE_DIRECTORY = "个人资料"

const val WORK_WORKSPACE_DIRECTORY = "工作"

private val workspaceJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal val workspaceManifestJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Both salt and hash must be non-blank.
 */
val ServerConfig.hasPin: Boolean
    get() = !pinSalt.isNullOrBlank() && !pinHash.isNullOrBlank()
val ServerConfig.hasAdminPassword: Boolean
    get() = !adminSalt.isNullOrBlank() && !adminHash.isNullOrBlank()

fun decodeWorkspaces(value: String?): List<WorkspaceConfig> {
    // A null, malformed or wrongly shaped value yields an empty list instead of throwing.
    return value?.let { runCatching { workspaceJson.decodeFromString<List<WorkspaceConfig>>(it) }.getOrNull() }.orEmpty()
}

fun encodeWorkspaces(value: List<WorkspaceConfig>): String {
    return workspaceJson.encodeToString(value)
}

fun isValidWorkspaceDirectoryName(name: String): Boolean {
    val trimmed = name.trim()
    // Custom workspaces may not take the built-in or legacy directory names.
    return isValidWorkspaceDisplayName(trimmed) &&
        trimmed != PERSONAL_WORKSPACE_DIRECTORY &&
        trimmed != WORK_WORKSPACE_DIRECTORY &&
        trimmed != LEGACY_VISIBLE_WORKSPACE_DIRECTORY &&
        trimmed != LEGACY_WORKSPACE_DIRECTORY
}

fun isValidWorkspaceDisplayName(name: String): Boolean {
    val trimmed = name.trim()
    return trimmed.isNotEmpty() && workspaceDirectoryNamePattern.matches(trimmed)
}

fun isInvalidWorkspaceUpdateName(id: String, name: String): Boolean {
    val trimmed = name.trim()
    // Built-in workspaces skip the reserved-name check, so they can keep their own names.
    return if (id == PERSONAL_WORKSPACE_ID || id == WORK_WORKSPACE_ID) {
        !isValidWorkspaceDisplayName(trimmed)
    } else {
        !isValidWorkspaceDirectoryName(trimmed)
    }
}

/**
 * The name must start with a letter or digit, be 1 to 80 characters, and contain no dots or
 * slashes. For example, "工作 2" passes and ".hidden" fails.
 */
private val workspaceDirectoryNamePattern = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} _-]{0,79}")

// Stored records replace manifest records, keeping the manifest's password when the stored one has none;
// among manifest records a later one only replaces an earlier one by adding a password.
fun mergeWorkspaceRecords(
    manifest: List<WorkspaceConfig>,
    stored: List<WorkspaceConfig>,
): List<WorkspaceConfig> {
    val merged = linkedMapOf<String, WorkspaceConfig>()
    fun add(record: WorkspaceConfig, fromStore: Boolean) {
        // Records with a blank id are dropped.
        if (record.id.isBlank()) {
            return
        }
        val existing = merged[record.id]
        merged[record.id] = when {
            existing == null -> record
            // Keeps the manifest's password when a stored record has none.
            fromStore && !record.hasPassword && existing.hasPassword -> record.copy(
                passwordSalt = existing.passwordSalt,
                passwordHash = existing.passwordHash,
            )
            fromStore -> record
            !fromStore && record.hasPassword && !existing.hasPassword -> record
            else -> existing
        }
    }
    // Manifest records go in first so stored ones win; map order keeps each id where it first
    // appeared, with ids only in the store appended.
    manifest.forEach { record -> add(record, fromStore = false) }
    stored.forEach { record -> add(record, fromStore = true) }
    return merged.values.toList()
}

const val DEFAULT_PORT = 8443
const val DEFAULT_HTTP_PORT = 8080
const val LEGACY_VISIBLE_WORKSPACE_DIRECTORY = "工作空间"
const val LEGACY_WORKSPACE_DIRECTORY = ".pocketserver-workspaces"
const val WORKSPACE_METADATA_DIRECTORY = ".pocketserver"
const val WORKSPACES_FILE_NAME = "workspaces.json"
const val WORKSPACE_MANIFEST_VERSION = 1

internal val progressJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal val Context.pocketDataStore: DataStore<Preferences> by preferencesDataStore(name = "pocket_server")

private const val MAX_READING_PROGRESS_RECORDS = 500
