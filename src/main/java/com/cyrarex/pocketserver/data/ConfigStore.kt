/*
 * Persists the server's settings in an Android Preferences DataStore and exposes them as a Flow of
 * ServerConfig, validating ports, PIN, admin password and IP whitelist before any write. Workspace
 * records are kept both in preferences and in a versioned JSON manifest under the configured root
 * directory. ensureWorkspaces and updateWorkspaces read that manifest on the IO dispatcher, pass
 * it with the preferences to helpers inside a single DataStore edit, and write the resulting list
 * back to the manifest once the edit has committed. Reading progress is a JSON list in one
 * preference, newest first and capped at 500 entries. Top-level helpers encode and decode
 * workspace lists, check workspace names, and merge manifest records with stored ones.
 */
package com.cyrarex.pocketserver.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinHasher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.jvm.internal.Ref

class ConfigStore(context: Context) {
    /**
     * Only the application context is kept, so a store held for a long time does not keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * Errors from the preferences stream go through emitEmptyOnIoError before ServerConfigFlow
     * wraps the stream.
     */
    val config: Flow<ServerConfig> = ServerConfigFlow(
        appContext.pocketDataStore.data.catch { error -> emitEmptyOnIoError(error) }
    )

    suspend fun setRootPath(path: String) {
        appContext.pocketDataStore.edit { it[ROOT_PATH] = path }
    }

    suspend fun setHttpsPort(port: Int) {
        // Ports below 1024 are rejected before anything is written, so 443 fails and 8443 is
        // stored.
        if (port !in 1024..65535) throw IllegalArgumentException(appContext.getString(R.string.error_port_range))
        appContext.pocketDataStore.edit { it[HTTPS_PORT] = port }
    }

    suspend fun setHttpsEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[HTTPS_ENABLED] = enabled }
    }

    suspend fun setHttpPort(port: Int) {
        // Same range check as setHttpsPort.
        if (port !in 1024..65535) throw IllegalArgumentException(appContext.getString(R.string.error_port_range))
        appContext.pocketDataStore.edit { it[HTTP_PORT] = port }
    }

    suspend fun setHttpEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[HTTP_ENABLED] = enabled }
    }

    suspend fun setDiscoveryEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[DISCOVERY_ENABLED] = enabled }
    }

    suspend fun setBackgroundRunningEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[BACKGROUND_RUNNING_ENABLED] = enabled }
    }

    suspend fun setAccessTokenEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[ACCESS_TOKEN_ENABLED] = enabled }
    }

    suspend fun setPin(pin: String) {
        // The format is checked before hashing, so an invalid PIN leaves the old salt and hash
        // untouched.
        if (!PinHasher.isValidPin(pin)) throw IllegalArgumentException(appContext.getString(R.string.error_pin_format))
        val digest = PinHasher.create(pin)
        // Salt and hash are written in one edit transaction, so readers never see the new salt
        // with the old hash.
        appContext.pocketDataStore.edit { preferences ->
            preferences[PIN_SALT] = digest.salt
            preferences[PIN_HASH] = digest.hash
        }
    }

    suspend fun setAdminPassword(password: String) {
        if (!PasswordHasher.isValidPassword(password)) {
            throw IllegalArgumentException(appContext.getString(R.string.error_admin_format))
        }
        val digest = PasswordHasher.create(password)
        appContext.pocketDataStore.edit { preferences ->
            preferences[ADMIN_SALT] = digest.salt
            preferences[ADMIN_HASH] = digest.hash
        }
    }

    suspend fun ensureWorkspaces(
        rootPath: String? = null
    ): List<WorkspaceConfig> {
        // With no rootPath there is no manifest; a missing, unreadable, malformed or wrong-version
        // manifest also yields null.
        val portableWorkspaces = rootPath?.let { withContext(Dispatchers.IO) { readWorkspaceManifest(it) } }
        // DataStore's edit block returns nothing, so the list comes out through this holder; its
        // element is read after the edit, so it must be assigned during it.
        val persisted = Ref.ObjectRef<List<WorkspaceConfig>>()
        // Manifest and stored records are merged and the result is cached in preferences, where
        // the server reads it as workspacesJson.
        appContext.pocketDataStore.edit { preferences ->
            ensureWorkspaces(preferences, portableWorkspaces, this, persisted)
        }
        // The manifest is written only after the preferences edit has committed; a failed write is
        // swallowed, so preferences still hold the new list.
        rootPath?.let { withContext(Dispatchers.IO) { writeWorkspaceManifest(it, persisted.element) } }
        return persisted.element
    }

    suspend fun updateWorkspaces(
        transform: (List<WorkspaceConfig>) -> List<WorkspaceConfig>
    ): List<WorkspaceConfig> {
        // The root path comes from the current stored value, so the manifest that is read and then
        // rewritten belongs to the configured root.
        val rootPath = appContext.pocketDataStore.data.first()[ROOT_PATH]
        // The manifest is read before the edit starts; transform receives its records merged with
        // the cached preferences value.
        val current = rootPath
            ?.let { withContext(Dispatchers.IO) { readWorkspaceManifest(it) } }
            .orEmpty()
        val saved = Ref.ObjectRef<List<WorkspaceConfig>>()
        appContext.pocketDataStore.edit { preferences ->
            preferences.updateWorkspaces(this, current, saved, transform)
        }
        rootPath?.let { withContext(Dispatchers.IO) { writeWorkspaceManifest(it, saved.element) } }
        return saved.element
    }

    /**
     * Ids that are not present are ignored: removing {"x"} from [personal, work] keeps both.
     */
    suspend fun removeWorkspaces(ids: Set<String>): List<WorkspaceConfig> =
        updateWorkspaces { current -> current.filter { it.id !in ids } }

    suspend fun setIpWhitelist(enabled: Boolean, value: String) {
        // Every bad entry is listed in one message, joined with ", ".
        val invalid = IpAddressAccess.invalidEntries(value)
        if (invalid.isNotEmpty()) {
            throw IllegalArgumentException(
                appContext.getString(R.string.error_invalid_ips, invalid.joinToString(", "))
            )
        }
        val entries = IpAddressAccess.parseWhitelist(value)
        // An empty list is accepted while the whitelist is disabled, but enabling it with no
        // entries fails.
        if (enabled && entries.isEmpty()) {
            throw IllegalArgumentException(appContext.getString(R.string.error_whitelist_empty))
        }
        appContext.pocketDataStore.edit {
            it[IP_WHITELIST_ENABLED] = enabled
            // Entries are stored one per line in their parsed form, not as the raw input.
            it[IP_WHITELIST] = entries.joinToString("\n")
        }
    }

    suspend fun readingProgress(workspace: String, path: String): ReadingProgressRecord? {
        // No stored value returns null; JSON that fails to decode is treated as an empty list,
        // which also returns null.
        val encoded = appContext.pocketDataStore.data.first()[READING_PROGRESS] ?: return null
        return runCatching {
            progressJson.decodeFromString<List<ReadingProgressRecord>>(encoded)
        }.getOrDefault(emptyList()).firstOrNull { it.workspace == workspace && it.path == path }
    }

    suspend fun saveReadingProgress(progress: ReadingProgressRecord) {
        appContext.pocketDataStore.edit { preferences ->
            val current = preferences[READING_PROGRESS]
                ?.let { runCatching { progressJson.decodeFromString<List<ReadingProgressRecord>>(it) }.getOrDefault(emptyList()) }
                .orEmpty()
            preferences[READING_PROGRESS] = progressJson.encodeToString(
                buildList {
                    // The new record goes first, so the list is ordered newest first.
                    add(progress)
                    // Any older record for the same workspace and path is dropped, then at most
                    // 499 others are kept. With 500 stored and none matching, the last and oldest
                    // one falls off.
                    current.filterNot { it.workspace == progress.workspace && it.path == progress.path }.take(MAX_READING_PROGRESS_RECORDS - 1).forEach(::add)
                }
            )
        }
    }

    /**
     * These ids and directories have the same values as PERSONAL_WORKSPACE_ID, WORK_WORKSPACE_ID
     * and the matching directory constants below.
     */
    internal fun defaultWorkspaces(): List<WorkspaceConfig> = listOf(
        WorkspaceConfig(
            "personal",
            appContext.getString(R.string.default_personal_name),
            appContext.getString(R.string.default_personal_description),
            "个人资料",
            builtIn = true
        ),
        WorkspaceConfig(
            "work",
            appContext.getString(R.string.default_work_name),
            appContext.getString(R.string.default_work_description),
            "工作",
            builtIn = true
        )
    )

    private fun readWorkspaceManifest(rootPath: String): List<WorkspaceConfig>? {
        val manifest = workspaceManifestFile(rootPath)
        // Null, rather than an empty list, marks that no usable manifest exists.
        if (!manifest.isFile || !manifest.canRead()) return null
        // A parse failure or a version other than WORKSPACE_MANIFEST_VERSION gives null. Unknown
        // keys are ignored, so extra fields still decode.
        return runCatching {
            workspaceManifestJson
                .decodeFromString(serializer<WorkspaceManifest>(), manifest.readText())
                .takeIf { it.version == WORKSPACE_MANIFEST_VERSION }
                ?.workspaces
        }.getOrNull()
    }

    private fun writeWorkspaceManifest(rootPath: String, workspaces: List<WorkspaceConfig>) {
        // canonicalFile resolves ".." and can throw; if it does, the write is skipped without
        // error.
        val root = runCatching { File(rootPath).canonicalFile }.getOrNull() ?: return
        if (!root.isDirectory || !root.canWrite()) return
        val directory = File(root, ".pocketserver")
        if (!directory.exists() && !directory.mkdirs()) return
        if (!directory.isDirectory || !directory.canWrite()) return
        val target = File(directory, "workspaces.json")
        // The nanoTime suffix gives each attempt its own temporary name in the target directory,
        // so the rename stays on one filesystem.
        val temporary = File(directory, ".workspaces.json.${System.nanoTime()}.tmp")
        try {
            temporary.writeText(
                workspaceManifestJson.encodeToString(
                    WorkspaceManifest(workspaces = workspaces)
                )
            )
            // If renameTo fails, for example because the target cannot be replaced, the content is
            // copied over the target and the temporary file is removed.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
        } catch (_: Throwable) {
            // Any failure removes the partial temporary file and is not reported to the caller.
            temporary.delete()
        }
    }

    private fun workspaceManifestFile(rootPath: String): File =
        File(File(rootPath).canonicalFile, ".pocketserver${File.separator}workspaces.json")

    /**
     * 位于历史布局目录下的工作空间显示为其名称，其余目录按规范化后的路径显示。
     */
    internal fun visibleWorkspaceDirectory(workspace: WorkspaceConfig): String {
        // Backslashes are turned into slashes so that "工作空间\\a" matches the legacy prefix.
        // ".pocketserver-workspaces/x" named "Notes" shows "Notes"; "docs\\a" shows "docs/a".
        val normalized = workspace.relativeDirectory.trim().replace('\\', '/')
        return if (
            normalized.startsWith(".pocketserver-workspaces/") ||
            normalized.startsWith("工作空间/")
        ) {
            workspace.name.trim()
        } else {
            normalized
        }
    }

    /**
     * The key strings are the stored names, and HTTPS_PORT is saved as "port". Renaming any of
     * them would leave existing values unread.
     */
    internal companion object {
        val ROOT_PATH = stringPreferencesKey("root_path")
        val HTTPS_PORT = intPreferencesKey("port")
        val HTTPS_ENABLED = booleanPreferencesKey("https_enabled")
        val HTTP_PORT = intPreferencesKey("http_port")
        val HTTP_ENABLED = booleanPreferencesKey("http_enabled")
        val DISCOVERY_ENABLED = booleanPreferencesKey("discovery_enabled")
        val BACKGROUND_RUNNING_ENABLED =
            booleanPreferencesKey("background_running_enabled")
        val ACCESS_TOKEN_ENABLED = booleanPreferencesKey("access_token_enabled")
        val PIN_SALT = stringPreferencesKey("pin_salt")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val ADMIN_SALT = stringPreferencesKey("admin_salt")
        val ADMIN_HASH = stringPreferencesKey("admin_hash")
        val WORKSPACES_JSON = stringPreferencesKey("workspaces_json")
        val IP_WHITELIST_ENABLED = booleanPreferencesKey("ip_whitelist_enabled")
        val IP_WHITELIST = stringPreferencesKey("ip_whitelist")
        val READING_PROGRESS = stringPreferencesKey("reading_progress")
    }
}

const val PERSONAL_WORKSPACE_ID = "personal"

const val WORK_WORKSPACE_ID = "work"

const val PERSONAL_WORKSPACE_DIRECTORY = "个人资料"

const val WORK_WORKSPACE_DIRECTORY = "工作"

/**
 * encodeDefaults writes fields that still hold default values, and ignoreUnknownKeys lets records
 * with extra fields decode.
 */
private val workspaceJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal val workspaceManifestJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

val ServerConfig.hasPin: Boolean
    get() = !pinSalt.isNullOrBlank() && !pinHash.isNullOrBlank()
val ServerConfig.hasAdminPassword: Boolean
    get() = !adminSalt.isNullOrBlank() && !adminHash.isNullOrBlank()

fun decodeWorkspaces(value: String?): List<WorkspaceConfig> {
    // Both null and JSON that fails to decode give an empty list.
    return value?.let { runCatching { workspaceJson.decodeFromString<List<WorkspaceConfig>>(it) }.getOrNull() }.orEmpty()
}

fun encodeWorkspaces(value: List<WorkspaceConfig>): String {
    return workspaceJson.encodeToString(value)
}

fun isValidWorkspaceDirectoryName(name: String): Boolean {
    val trimmed = name.trim()
    // Besides the display-name rules, the built-in and legacy directory names are reserved, so
    // "工作" is rejected here.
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
    // Built-in ids only need a valid display name, so they may use a reserved name such as 个人资料;
    // other ids must pass the directory rules.
    return if (id == PERSONAL_WORKSPACE_ID || id == WORK_WORKSPACE_ID) {
        !isValidWorkspaceDisplayName(trimmed)
    } else {
        !isValidWorkspaceDirectoryName(trimmed)
    }
}

/**
 * The first character must be a letter or digit, followed by up to 79 letters, digits, spaces,
 * underscores or hyphens, 80 characters at most. "My notes-1" passes, "_x" and "a/b" fail.
 */
private val workspaceDirectoryNamePattern = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} _-]{0,79}")

// Stored records replace manifest records, keeping the manifest's password when the stored one has none;
// among manifest records a later one only replaces an earlier one by adding a password.
fun mergeWorkspaceRecords(
    manifest: List<WorkspaceConfig>,
    stored: List<WorkspaceConfig>,
): List<WorkspaceConfig> {
    // Insertion order is kept, so manifest ids come first in manifest order and new stored ids are
    // appended.
    val merged = linkedMapOf<String, WorkspaceConfig>()
    fun add(record: WorkspaceConfig, fromStore: Boolean) {
        // Records with blank ids are dropped from both sources.
        if (record.id.isBlank()) {
            return
        }
        val existing = merged[record.id]
        merged[record.id] = when {
            existing == null -> record
            // Example: manifest A has a password and stored A has none, so the result is stored A
            // carrying the manifest's salt and hash.
            fromStore && !record.hasPassword && existing.hasPassword -> record.copy(
                passwordSalt = existing.passwordSalt,
                passwordHash = existing.passwordHash,
            )
            fromStore -> record
            !fromStore && record.hasPassword && !existing.hasPassword -> record
            else -> existing
        }
    }
    manifest.forEach { record -> add(record, fromStore = false) }
    stored.forEach { record -> add(record, fromStore = true) }
    return merged.values.toList()
}

const val DEFAULT_HTTPS_PORT = 8443
const val DEFAULT_HTTP_PORT = 8080
const val LEGACY_VISIBLE_WORKSPACE_DIRECTORY = "工作空间"
const val LEGACY_WORKSPACE_DIRECTORY = ".pocketserver-workspaces"
const val WORKSPACE_METADATA_DIRECTORY = ".pocketserver"
const val WORKSPACES_FILE_NAME = "workspaces.json"
const val WORKSPACE_MANIFEST_VERSION = 1

internal val progressJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * The preferencesDataStore delegate gives one DataStore per process for the file "pocket_server";
 * every ConfigStore shares it through the application context.
 */
internal val Context.pocketDataStore: DataStore<Preferences> by preferencesDataStore(name = "pocket_server")

/**
 * The cap used by saveReadingProgress: the new record plus at most 499 older ones.
 */
private const val MAX_READING_PROGRESS_RECORDS = 500
