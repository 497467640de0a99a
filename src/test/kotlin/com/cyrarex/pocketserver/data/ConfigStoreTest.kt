/*
 * Robolectric tests for ConfigStore, run against the process-wide pocketDataStore, which is
 * cleared before each test. They cover a settings round trip, rejected ports, PINs, passwords and
 * allowlists, workspace creation and normalisation, and the capped reading progress list.
 * Workspace tests compare three views of the same data: the returned list, the manifest file under
 * the root and the store's workspacesJson. A second class opens a fresh sandbox on a corrupt
 * preferences file.
 */
package com.cyrarex.pocketserver.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.PinHasher
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    /**
     * TemporaryFolder gives each test its own root directory and deletes it afterwards.
     */
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ConfigStore(context)

    // The DataStore is one instance per process, shared by every test of the sandbox.
    @Before
    fun clearStore() = runBlocking<Unit> { context.pocketDataStore.edit { it.clear() } }

    /**
     * Reads the manifest straight from disk, independently of the store, so file and store
     * contents can be compared.
     */
    private fun manifest(root: File) =
        workspaceManifestJson.decodeFromString<WorkspaceManifest>(File(root, ".pocketserver/workspaces.json").readText())

    @Test
    fun settingsRoundTrip() = runBlocking {
        // A fresh read equals the default config, which shows the clear in clearStore took effect.
        assertEquals(ServerConfig(), store.config.first())
        store.setRootPath("/sdcard/share")
        store.setHttpsPort(9443)
        store.setHttpsEnabled(true)
        store.setHttpPort(9080)
        store.setHttpEnabled(false)
        store.setDiscoveryEnabled(true)
        store.setBackgroundRunningEnabled(false)
        store.setAccessTokenEnabled(true)
        store.setPin("123456")
        store.setAdminPassword("admin pass")
        // Entries may be separated by commas, spaces or newlines. The expected list keeps input
        // order and stores ::1 in its expanded form.
        store.setIpWhitelist(true, "192.168.1.20, ::1\n10.0.0.1")
        val config = store.config.first()
        // Salts and hashes are copied from the result because they cannot be predicted. All other
        // fields are compared by position against the values set above.
        assertEquals(
            ServerConfig("/sdcard/share", 9443, true, 9080, false, true, false, true,
                config.pinSalt, config.pinHash, config.adminSalt, config.adminHash, null,
                true, listOf("192.168.1.20", "0:0:0:0:0:0:0:1", "10.0.0.1")),
            config,
        )
        assertTrue(config.hasPin && config.hasAdminPassword)
        assertTrue(PinHasher.verify("123456", PinDigest(config.pinSalt!!, config.pinHash!!)))
        assertTrue(PasswordHasher.verify("admin pass", PinDigest(config.adminSalt!!, config.adminHash!!)))
        // The stored digest accepts only the PIN that produced it.
        assertFalse(PinHasher.verify("654321", PinDigest(config.pinSalt!!, config.pinHash!!)))
    }

    @Test
    fun invalidPortsPinsAndPasswordsAreRefusedAndNotStored() = runBlocking {
        // Each suspending setter is wrapped in runBlocking because assertThrows takes a plain
        // lambda.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { store.setHttpsPort(1023) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { store.setHttpPort(65536) } }
        // Too short at 5 digits, too long at 13, and containing a letter. All three cases share
        // one message.
        for (pin in listOf("12345", "1234567890123", "12a456")) {
            val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { store.setPin(pin) } }
            assertEquals("The PIN must be 6 to 12 digits.", error.message)
        }
        // Rejected passwords are 5 characters, 65 characters, whitespace only, and one containing
        // a tab.
        for (password in listOf("short", "x".repeat(65), "      ", "abc\tdef")) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { store.setAdminPassword(password) } }
        }
        // After every rejection, the default ports 8443 and 8080 remain and no PIN or password was
        // stored.
        val config = store.config.first()
        assertEquals(8443, config.httpsPort)
        assertEquals(8080, config.httpPort)
        assertFalse(config.hasPin || config.hasAdminPassword)
    }

    @Test
    fun allowlistRejectsBadEntriesAndAnEmptyEnabledList() = runBlocking {
        // The error names both bad entries in input order and leaves out the valid 10.0.0.1.
        val invalid = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.setIpWhitelist(true, "10.0.0.1, 300.1.1.1 host.lan") }
        }
        assertEquals("Invalid IP addresses: 300.1.1.1, host.lan", invalid.message)
        // Text with only separators parses to an empty list, which is refused when enabling.
        val empty = assertThrows(IllegalArgumentException::class.java) { runBlocking { store.setIpWhitelist(true, " , ") } }
        assertEquals("The allowlist is empty.", empty.message)
        // Neither refused call turned the allowlist on.
        assertFalse(store.config.first().ipWhitelistEnabled)
        // Disabling is accepted even with empty text, and it stores an empty list.
        store.setIpWhitelist(false, "")
        assertEquals(emptyList<String>(), store.config.first().ipWhitelist)
    }

    @Test
    fun emptyRootGetsTheBuiltInWorkspacesAndTheirManifest() = runBlocking {
        store.setPin("123456")
        val root = temp.newFolder("root")
        // The root is empty, so exactly the two built-ins are created, personal first, and written
        // to the manifest.
        val workspaces = store.ensureWorkspaces(root.path)
        assertEquals(listOf("personal" to "个人资料", "work" to "工作"), workspaces.map { it.id to it.relativeDirectory })
        assertTrue(workspaces.all { it.builtIn })
        // The PIN becomes the personal workspace's password; work has none.
        assertEquals(listOf(true, false), workspaces.map { it.hasPassword })
        assertEquals(workspaces, manifest(root).workspaces)
        assertEquals(workspaces, decodeWorkspaces(store.config.first().workspacesJson))
    }

    @Test
    fun manifestWorkspacesAreNormalisedStoredAndWrittenBack() = runBlocking {
        val root = temp.newFolder("root")
        File(root, ".pocketserver").mkdirs()
        // The manifest records cover several cases. a1's directory under the workspaces folder
        // becomes its name, and a2's padded backslash path is trimmed and switched to slashes. The
        // blank id and the second a2 are dropped. work keeps its password but takes the built-in
        // directory, and personal is appended because it is missing.
        val records = listOf(
            WorkspaceConfig("a1", "Notes", relativeDirectory = ".pocketserver-workspaces/a1"),
            WorkspaceConfig("a2", "Books", relativeDirectory = " 书\\小说 "),
            WorkspaceConfig("", "Blank", relativeDirectory = "Blank"),
            WorkspaceConfig("a2", "Again", relativeDirectory = "Again"),
            WorkspaceConfig("work", "Work", relativeDirectory = "elsewhere", passwordSalt = "s", passwordHash = "h"),
        )
        File(root, ".pocketserver/workspaces.json")
            .writeText(workspaceManifestJson.encodeToString(WorkspaceManifest(workspaces = records)))
        val workspaces = store.ensureWorkspaces(root.path)
        assertEquals(
            listOf("a1" to "Notes", "a2" to "书/小说", "work" to "工作", "personal" to "个人资料"),
            workspaces.map { it.id to it.relativeDirectory },
        )
        // The first a2 record wins, so its name Books survives over Again.
        assertEquals("Books", workspaces[1].name)
        assertTrue(workspaces[2].hasPassword && workspaces[2].builtIn)
        assertEquals(workspaces, manifest(root).workspaces)
        assertEquals(workspaces, decodeWorkspaces(store.config.first().workspacesJson))
        // Another phone on the same folder: the written-back manifest alone fills its store.
        context.pocketDataStore.edit { it.clear() }
        // Reading the same folder again returns the identical list and refills the store.
        assertEquals(workspaces, store.ensureWorkspaces(root.path))
        assertEquals(workspaces, decodeWorkspaces(store.config.first().workspacesJson))
    }

    @Test
    fun workspacesAreUpdatedAndRemovedInStoreAndManifest() = runBlocking {
        val root = temp.newFolder("root")
        // The root path is stored before the updates, which are then checked against that folder's
        // manifest.
        store.setRootPath(root.path)
        store.ensureWorkspaces(root.path)
        val docs = WorkspaceConfig("d1", "Docs", relativeDirectory = "Docs")
        // updateWorkspaces transforms the current list, and the added workspace follows the
        // built-ins.
        val added = store.updateWorkspaces { it + docs }
        assertEquals(listOf("personal", "work", "d1"), added.map { it.id })
        assertEquals(added, manifest(root).workspaces)
        // Removal by id also drops the built-in work, leaving only personal.
        val removed = store.removeWorkspaces(setOf("d1", "work"))
        assertEquals(listOf("personal"), removed.map { it.id })
        assertEquals(removed, manifest(root).workspaces)
        assertEquals(removed, decodeWorkspaces(store.config.first().workspacesJson))
    }

    @Test
    fun readingProgressKeepsTheNewestFirstUpTo500() = runBlocking {
        // The 501 saves of p0 to p500 put the newest first, so the cap of 500 drops p0. Saving p1
        // again then moves it to the front: p1, p500, p499 and so on.
        repeat(501) { store.saveReadingProgress(ReadingProgressRecord("ws", "p$it", updatedAt = 1)) }
        store.saveReadingProgress(ReadingProgressRecord("ws", "p1", chapterIndex = 3, updatedAt = 2))
        assertEquals(3, store.readingProgress("ws", "p1")?.chapterIndex)
        assertNull(store.readingProgress("ws", "p0"))
        // Records are keyed by workspace and path, so the same path in another workspace misses.
        assertNull(store.readingProgress("other", "p1"))
        // The raw JSON under READING_PROGRESS is decoded to check order and size directly.
        val stored = progressJson.decodeFromString<List<ReadingProgressRecord>>(
            context.pocketDataStore.data.first()[ConfigStore.READING_PROGRESS]!!
        )
        assertEquals(listOf("p1", "p500", "p499"), stored.take(3).map { it.path })
        assertEquals(500, stored.size)
    }
}

// A sandbox of its own (other instrumented packages), so its DataStore is first opened on the
// corrupt file rather than reused from another test.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cyrarex.pocketserver.data"])
class CorruptConfigStoreTest {
    @Test
    fun corruptStoreReadsAsDefaults() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        File(context.filesDir, "datastore").mkdirs()
        // These bytes are not a valid preferences file. The config read should then fall back to
        // defaults instead of throwing.
        File(context.filesDir, "datastore/pocket_server.preferences_pb").writeBytes(byteArrayOf(-1, 7, 7, 7))
        assertEquals(ServerConfig(), ConfigStore(context).config.first())
    }
}
