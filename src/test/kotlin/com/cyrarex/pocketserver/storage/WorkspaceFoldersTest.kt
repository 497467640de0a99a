/*
 * Checks WorkspaceRegistry against a temporary root directory. The first test expects each
 * configured workspace to get its own folder named by relativeDirectory. It expects storage for
 * one workspace to list only that folder. It also expects a later synchronization to drop a custom
 * workspace whose folder vanished while making a built-in folder again. The second test lays out
 * older layouts (loose files at the root, a 工作空间 folder keyed by workspace id, a hidden
 * .pocketserver-workspaces folder). It then expects prepareDirectories to move each into its
 * workspace's folder.
 */
package com.cyrarex.pocketserver.storage

import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.server.WorkspaceRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The workspace folders under the shared root: built-in, custom and the legacy layouts. */
class WorkspaceFoldersTest {
    /**
     * TemporaryFolder hands each test a fresh empty directory and deletes it afterwards, so the
     * two tests never see each other's folders.
     */
    @get:Rule val temp = TemporaryFolder()

    private val personal = WorkspaceConfig(id = "personal", name = "Personal", relativeDirectory = "个人资料", builtIn = true)
    private val work = WorkspaceConfig(id = "work", name = "Work", relativeDirectory = "工作", builtIn = true)
    /**
     * Not built-in, so its workspace is dropped rather than recreated when its folder disappears;
     * its id is also the folder name used in the legacy 工作空间 layout below.
     */
    private val custom = WorkspaceConfig(id = "c0ffee", name = "Photos", relativeDirectory = "Photos")

    @Test
    fun foldersArePreparedAndServedSeparately() = runBlocking {
        val root = temp.root
        val registry = WorkspaceRegistry(root.path, listOf(personal, work, custom))
        // The prepared workspaces come back in the order given to the constructor.
        assertEquals(listOf("personal", "work", "c0ffee"), registry.prepareDirectories().map { it.id })
        assertTrue(File(root, "个人资料").isDirectory && File(root, "工作").isDirectory && File(root, "Photos").isDirectory)
        File(root, "Photos/cat.txt").writeText("meow")
        assertEquals(listOf("cat.txt"), registry.storage(custom).list("/").map { it.name })
        assertTrue(registry.storage(personal).list("/").isEmpty())
        // A path counts as reserved when its first segment is a built-in folder name or the legacy
        // 工作空间 name, with or without a leading slash; the same name deeper down, as in /notes/工作,
        // does not.
        assertTrue(registry.isReservedPersonalPath("/工作/x.txt"))
        assertTrue(registry.isReservedPersonalPath("工作空间"))
        assertFalse(registry.isReservedPersonalPath("/notes/工作"))
        // Refused although the existing folder is spelled Photos, so a clash is expected to be
        // found regardless of case.
        assertFalse(registry.isWorkspaceDirectoryAvailable("photos"))
        // A custom folder that vanished drops its workspace; built-in ones are made again.
        File(root, "Photos").deleteRecursively()
        File(root, "工作").deleteRecursively()
        // Only the custom workspace whose folder is gone is dropped; work stays in the result
        // because its folder is created again.
        assertEquals(listOf("personal", "work"), registry.synchronizeWithFilesystem().map { it.id })
        assertTrue(File(root, "工作").isDirectory)
    }

    @Test
    fun legacyLayoutIsMigrated() {
        val root = temp.root
        File(root, "loose.txt").writeText("mine")
        File(root, "工作空间/c0ffee").mkdirs()
        File(root, "工作空间/c0ffee/cat.txt").writeText("meow")
        File(root, ".pocketserver-workspaces/work").mkdirs()
        File(root, ".pocketserver-workspaces/work/plan.txt").writeText("plan")
        File(root, ".pocketserver").mkdirs()
        WorkspaceRegistry(root.path, listOf(personal, work, custom)).prepareDirectories()
        assertEquals("mine", File(root, "个人资料/loose.txt").readText())
        assertEquals("meow", File(root, "Photos/cat.txt").readText())
        assertEquals("plan", File(root, "工作/plan.txt").readText())
        // Nothing else may remain at the root: the legacy folders and the loose file are gone,
        // while .pocketserver is left where it was.
        assertEquals(setOf("个人资料", "工作", "Photos", ".pocketserver"), root.list()!!.toSet())
    }
}
