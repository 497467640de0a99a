package com.cyrarex.pocketserver.data

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinHasher
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

class ConfigStore(context: Context) {
    private val appContext = context.applicationContext

    val config: Flow<ServerConfig> = appContext.pocketDataStore.data
        .catch { error ->
            if (error is CorruptionException || error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { preferences ->
            ServerConfig(
                rootPath = preferences[ROOT_PATH],
                port = preferences[PORT] ?: 8080,
                httpsEnabled = preferences[HTTPS_ENABLED] ?: true,
                httpPort = preferences[HTTP_PORT] ?: 8081,
                httpEnabled = preferences[HTTP_ENABLED] ?: true,
                discoveryEnabled = preferences[DISCOVERY_ENABLED] ?: true,
                backgroundRunningEnabled = preferences[BACKGROUND_RUNNING_ENABLED] ?: false,
                accessTokenEnabled = preferences[ACCESS_TOKEN_ENABLED] ?: true,
                pinDigest = readPinDigest(preferences),
                adminDigest = readAdminDigest(preferences)
            )
        }

    suspend fun setRootPath(path: String) {
        appContext.pocketDataStore.edit { it[ROOT_PATH] = path }
    }

    suspend fun setPort(port: Int) {
        // Ports below 1024 are rejected. The check runs before the edit, so an invalid value is
        // never stored.
        if (port !in 1024..65535) throw IllegalArgumentException(appContext.getString(R.string.error_port_range))
        appContext.pocketDataStore.edit { it[PORT] = port }
    }

    suspend fun setHttpsEnabled(enabled: Boolean) {
        appContext.pocketDataStore.edit { it[HTTPS_ENABLED] = enabled }
    }

    suspend fun setHttpPort(port: Int) {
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
        if (!PinHasher.isValidPin(pin)) throw IllegalArgumentException(appContext.getString(R.string.error_pin_format))
        val digest = PinHasher.create(pin)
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
        val portableWorkspaces = rootPath?.let { withContext(Dispatchers.IO) { readWorkspaceManifest(it) } }
        var persisted = emptyList<WorkspaceConfig>()
        appContext.pocketDataStore.edit { preferences ->
            val visible = portableWorkspaces?.map {
                // Workspaces read from the root manifest are always forced to non-strict, with
                // automatic tokens enabled.
                it.copy(strict = false, automaticTokenEnabled = true)
            } ?: run {
                val current = preferences[WORKSPACES_JSON]
                when {
                    current.isNullOrBlank() -> defaultWorkspaces()
                    else -> runCatching {
                        val decoded = workspaceManifestJson
                            .decodeFromString(serializer<WorkspaceManifest>(), current)
                        require(decoded.version == 1)
                        decoded.workspaces
                    }.getOrElse {
                        // A cached value that fails to decode or has a version other than 1 is
                        // replaced by the defaults. Removing the key here is followed by a rewrite
                        // below.
                        defaultWorkspaces().also { preferences.remove(WORKSPACES_JSON) }
                    }
                }
            }
            // The redacted list is encoded and decoded again, so the caller and the root manifest
            // receive exactly what a later read of the stored JSON would produce.
            persisted = workspaceManifestJson.decodeFromString<WorkspaceManifest>(
                workspaceManifestJson.encodeToString(
                    WorkspaceManifest(workspaces = redactedMobileWorkspaces(visible))
                )
            ).workspaces
            // When the root holds a readable manifest, that file is the only stored copy and the
            // cached JSON is dropped. Otherwise the list is cached in preferences.
            if (portableWorkspaces == null) {
                preferences[WORKSPACES_JSON] =
                    workspaceManifestJson.encodeToString(WorkspaceManifest(workspaces = persisted))
            } else {
                preferences.remove(WORKSPACES_JSON)
            }
        }
        // The file is written only after the preferences edit commits. Write failures are ignored
        // inside writeWorkspaceManifest, so an unwritable root leaves just the preferences copy.
        rootPath?.let { withContext(Dispatchers.IO) { writeWorkspaceManifest(it, persisted) } }
        return persisted
    }

    suspend fun updateWorkspaces(
        transform: (List<WorkspaceConfig>) -> List<WorkspaceConfig>
    ): List<WorkspaceConfig> {
        val rootPath = appContext.pocketDataStore.data.first()[ROOT_PATH]
        // The manifest is read before the edit starts. Without a root path or a readable manifest,
        // transform receives an empty list, not the cached preferences value.
        val current = rootPath
            ?.let { withContext(Dispatchers.IO) { readWorkspaceManifest(it) } }
            .orEmpty()
        var saved = emptyList<WorkspaceConfig>()
        appContext.pocketDataStore.edit { preferences ->
            saved = transform(current).distinctBy(WorkspaceConfig::id)
            preferences[WORKSPACES_JSON] = workspaceManifestJson.encodeToString(
                WorkspaceManifest(workspaces = saved)
            )
        }
        rootPath?.let { withContext(Dispatchers.IO) { writeWorkspaceManifest(it, saved) } }
        return saved
    }

    suspend fun removeWorkspaces(ids: Set<String>): List<WorkspaceConfig> =
        updateWorkspaces { current -> current.filter { it.id !in ids } }

    suspend fun setIpWhitelist(enabled: Boolean, value: String) {
        val invalid = IpAddressAccess.invalidEntries(value)
        if (invalid.isNotEmpty()) {
            throw IllegalArgumentException(
                appContext.getString(R.string.error_invalid_ips, invalid.joinToString(", "))
            )
        }
        val entries = IpAddressAccess.parseWhitelist(value)
        // An enabled whitelist needs at least one entry. When disabled, an empty list may be
        // stored.
        if (enabled && entries.isEmpty()) {
            throw IllegalArgumentException(appContext.getString(R.string.error_whitelist_empty))
        }
        appContext.pocketDataStore.edit {
            it[IP_WHITELIST_ENABLED] = enabled
            // Entries are stored newline-separated, in their parsed form.
            it[IP_WHITELIST] = entries.joinToString("\n")
        }
    }

    suspend fun readingProgress(workspace: String, path: String): ReadingProgressRecord? {
        val encoded = appContext.pocketDataStore.data.first()[READING_PROGRESS] ?: return null
        return runCatching {
            // Undecodable stored progress is treated as having no records, so null is returned
            // rather than an exception.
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
                    add(progress)
                    // The newest record goes first and any older record for the same workspace and
                    // path is dropped. The list is capped at 500 records, which is the new one
                    // plus 499.
                    current.filterNot { it.workspace == progress.workspace && it.path == progress.path }.take(499).forEach(::add)
                }
            )
        }
    }

    private fun defaultWorkspaces(): List<WorkspaceConfig> = listOf(
        WorkspaceConfig(
            "personal",
            appContext.getString(R.string.default_personal_name),
            appContext.getString(R.string.default_personal_description),
            "个人资料",
            automaticTokenEnabled = true
        ),
        WorkspaceConfig(
            "work",
            appContext.getString(R.string.default_work_name),
            appContext.getString(R.string.default_work_description),
            "工作",
            automaticTokenEnabled = true
        )
    )

    private fun readWorkspaceManifest(rootPath: String): List<WorkspaceConfig>? {
        val manifest = workspaceManifestFile(rootPath)
        // Returns null rather than an empty list when the file is missing, unreadable, undecodable
        // or of another version, so callers can fall back.
        if (!manifest.isFile || !manifest.canRead()) return null
        return runCatching {
            workspaceManifestJson
                .decodeFromString(serializer<WorkspaceManifest>(), manifest.readText())
                .takeIf { it.version == 1 }
                ?.workspaces
        }.getOrNull()
    }

    private fun writeWorkspaceManifest(rootPath: String, workspaces: List<WorkspaceConfig>) {
        val root = runCatching { File(rootPath).canonicalFile }.getOrNull() ?: return
        if (!root.isDirectory || !root.canWrite()) return
        val directory = File(root, ".pocketserver")
        // mkdirs can fail when another writer creates the directory first, so the state is checked
        // again below.
        if (!directory.exists() && !directory.mkdirs()) return
        if (!directory.isDirectory || !directory.canWrite()) return
        val target = File(directory, "workspaces.json")
        // The manifest is written to a uniquely named temp file and then renamed over the target.
        // This means readers never see a half-written manifest when rename succeeds.
        val temporary = File(directory, ".workspaces.json.${System.nanoTime()}.tmp")
        try {
            temporary.writeText(
                workspaceManifestJson.encodeToString(
                    WorkspaceManifest(workspaces = workspaces)
                )
            )
            // If rename fails, the content is copied over the target instead. That copy is not
            // atomic.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
        } catch (_: Throwable) {
            // On any failure, only the temp file is removed and the existing manifest is left
            // untouched.
            temporary.delete()
        }
    }

    private fun workspaceManifestFile(rootPath: String): File =
        File(File(rootPath).canonicalFile, ".pocketserver${File.separator}workspaces.json")

    /**
     * 位于历史布局目录下的工作空间显示为其名称，其余目录按规范化后的路径显示。
     */
    private fun visibleWorkspaceDirectory(workspace: WorkspaceConfig): String {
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

    private companion object {
        val ROOT_PATH = stringPreferencesKey("root_path")
        val PORT = intPreferencesKey("port")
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
