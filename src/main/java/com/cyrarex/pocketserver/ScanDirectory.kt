package com.cyrarex.pocketserver

import android.app.AlertDialog
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SettingsActivity.scanDirectory(dir: File) {
    // 到达内置存储根目录时不再提供上级目录
    val internalRoot = runCatching { Environment.getExternalStorageDirectory().canonicalFile }.getOrElse { dir }
    // Canonical paths let the root check below match through symlinks or "..".
    val current = runCatching { dir.canonicalFile }.getOrElse { dir }
    if (!current.isDirectory || !current.canRead()) {
        withContext(Dispatchers.Main) { toast(getString(R.string.toast_folder_unreadable)) }
        return
    }
    val parent = current.parentFile?.takeIf { current != internalRoot }
    // A null listing (I/O error) becomes an empty list; names sort case-insensitively, ties by
    // exact name.
    val subdirs = current.listFiles()
        ?.filter { it.isDirectory && it.canRead() }
        ?.sortedWith(compareBy<File> { it.name.lowercase() }.thenBy { it.name })
        .orEmpty()
    // Row order must match the dialog items, parent first, so an index maps back to its folder.
    val entries = buildList {
        if (parent != null) add(getString(R.string.parent_folder) to parent)
        subdirs.forEach { add("📁 ${it.name}" to it) }
    }
    // Dialog work runs on the main thread.
    withContext(Dispatchers.Main) {
        val dialog = AlertDialog.Builder(this@scanDirectory)
            .setTitle(getString(R.string.choose_shared_folder, current.path))
            .setItems(entries.map { it.first }.toTypedArray(), null)
            .setNegativeButton(getString(R.string.action_cancel), null)
            .setPositiveButton(getString(R.string.action_select_this_folder)) { _, _ ->
                saveRootDirectory(current)
            }
            .create()
        // Tapping a row dismisses this dialog and reopens the picker at that folder instead of
        // selecting.
        dialog.setOnShowListener {
            dialog.listView?.setOnItemClickListener { _, _, index, _ ->
                dialog.dismiss()
                showDirectoryPicker(entries[index].second)
            }
        }
        dialog.show()
    }
}
