package com.cyrarex.pocketserver.storage

import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streaming reader for EPUB (= ZIP) entries. Opens the book file once per call and walks
 * the ZIP entries in a forward-only [ZipInputStream] until the requested entry is found,
 * then reads its bytes.
 */
public object EpubReader {

    /**
     * List the normalized path of every non-directory entry inside the EPUB ZIP, in
     * stored order. Entries whose name cannot be normalized are skipped.
     */
    public suspend fun listEntryPaths(storage: DirectFileStorage, bookPath: String): List<String> =
        withContext(Dispatchers.IO) {
            val opened = storage.openFile(bookPath)
            try {
                opened.openInputAt(0L).input.use { input ->
                    ZipInputStream(input).use { zin ->
                        val paths = mutableListOf<String>()
                        while (true) {
                            val entry = zin.nextEntry ?: break
                            if (entry.isDirectory) continue
                            // A name that cannot be normalized skips only that entry instead of
                            // failing the whole listing.
                            val normalized = runCatching { normalizeZipPath(entry.name) }.getOrNull()
                                ?: continue
                            paths += normalized
                        }
                        paths
                    }
                }
            } finally {
                // Closed in finally even if the ZIP walk throws; the input stream is closed
                // separately by use.
                opened.close()
            }
        }

    /**
     * Read one entry's bytes. [entryName] is normalized before it is compared with the
     * normalized entry names of the ZIP. Reading stops with
     * [StorageException.TextFileTooLarge] once more than [maxBytes] decompressed bytes
     * were read; a missing entry raises [StorageException.NotFound].
     */
    public suspend fun readEntry(
        entryName: String,
        storage: DirectFileStorage,
        bookPath: String,
        maxBytes: Long,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Normalized before the file is opened, so an invalid entryName throws with nothing to
        // close.
        val target = normalizeZipPath(entryName)
        val opened = storage.openFile(bookPath)
        try {
            var total = 0L
            // The block yields null when no entry matches, which becomes NotFound.
            opened.openInputAt(0L).input.use { input ->
                ZipInputStream(input).use { zin ->
                    var found: ByteArray? = null
                    while (true) {
                        val entry = zin.nextEntry ?: break
                        val name = runCatching { normalizeZipPath(entry.name) }.getOrNull()
                            ?: continue
                        // The first matching entry wins; later duplicates are never reached
                        // because of the break.
                        if (name != target) continue
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val n = zin.read(buffer)
                            if (n < 0) break
                            total += n
                            // Checked before writing, so out never exceeds maxBytes. With maxBytes
                            // 100000, the fourth 32 KiB read reaches 131072 and throws. With
                            // maxBytes of zero, any non-empty entry throws.
                            if (total > maxBytes) throw StorageException.TextFileTooLarge()
                            out.write(buffer, 0, n)
                        }
                        found = out.toByteArray()
                        break
                    }
                    found
                }
            } ?: throw StorageException.NotFound()
        } finally {
            opened.close()
        }
    }
}
