/*
 * Serves one directory tree on device storage through slash-separated virtual paths. Each public
 * call splits the path into segments and resolves it to a canonical file that must stay inside the
 * root, running disk work on one of two small IO dispatchers. Listings, thumbnails, HTML summaries
 * and small file bodies are cached in memory. saveUpload and writeTextFile then call
 * invalidateAfterWrite, which drops the written file's entries and the listings of its directory
 * and each ancestor. Failures surface as StorageException subtypes, with security and I/O errors
 * folded into Unavailable by storageOperation, and the companion holds the path and naming rules
 * that callers share.
 */
package com.cyrarex.pocketserver.storage

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val STREAM_BUFFER_SIZE = 64 * 1024
/**
 * At most two stream tasks run at once on the shared IO pool. metadataIo is a separate two-task
 * limit, so long transfers and metadata calls don't queue behind each other.
 */
val streamIo = Dispatchers.IO.limitedParallelism(2)
private val metadataIo = Dispatchers.IO.limitedParallelism(2)
private const val MAX_THUMB_CACHE_ENTRIES = 64
/**
 * cachedFile keeps only files from 1 byte up to this 2 MiB; for an empty or larger file it returns
 * null.
 */
private const val MAX_CACHED_FILE_BYTES = 2L * 1024 * 1024
private const val MAX_FILE_CACHE_TOTAL_BYTES = 16 * 1024 * 1024
/**
 * htmlSummary parses no more than this many leading bytes of a file.
 */
private const val HTML_SUMMARY_BYTES = 64 * 1024
private const val MAX_EDITABLE_TEXT_BYTES = 4L * 1024 * 1024

/**
 * Lowercase extensions that isEditableTextFileName accepts, and with it readTextFile and both
 * paths of writeTextFile.
 */
private val EDITABLE_TEXT_EXTENSIONS = setOf(
    "conf",
    "config",
    "csv",
    "css",
    "htm",
    "html",
    "ini",
    "js",
    "json",
    "log",
    "markdown",
    "md",
    "mjs",
    "properties",
    "text",
    "tsv",
    "txt",
    "xml",
    "yaml",
    "yml"
)

/**
 * Directories sort first, because false orders before true, then by lowercase name, then by exact
 * name as a tie-break. Files "b", "B" and "a" come out as "a", "B", "b", since 'B' orders before
 * 'b'.
 */
fun sortFileEntries(entries: List<FileEntry>): List<FileEntry> =
    entries.sortedWith(
        compareBy<FileEntry> { it.type != "directory" }
            .thenBy { it.name.lowercase() }
            .thenBy { it.name }
    )

fun copyFileStream(input: InputStream, output: OutputStream) {
    input.copyTo(output, STREAM_BUFFER_SIZE)
}

/**
 * Reads the rest of the stream, failing with [StorageException.FileTooLarge] once more than
 * [maxBytes] were read.
 */
fun InputStream.readLimited(maxBytes: Long, context: CoroutineContext): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(32 * 1024)
    var total = 0L
    while (true) {
        // Throws CancellationException between chunks once the coroutine is cancelled, so a large
        // read can stop early.
        context.ensureActive()
        val n = read(buffer)
        if (n < 0) break
        // With maxBytes 10 and chunks of 8 and 3, total reaches 11 and the call throws before the
        // second chunk is written. An empty stream returns an empty array.
        total += n
        // Checked before writing, so out never exceeds maxBytes.
        if (total > maxBytes) throw StorageException.FileTooLarge()
        out.write(buffer, 0, n)
    }
    return out.toByteArray()
}

class DirectFileStorage(rootPath: String) {
    /**
     * Canonical root; every containment check compares canonical paths against root.path plus a
     * separator. If the path can't be canonicalized, or the root isn't a readable directory,
     * construction fails with Unavailable.
     */
    private val root = runCatching { File(rootPath).canonicalFile }
        .getOrElse { throw StorageException.Unavailable() }
    /**
     * Keyed by normalizedPath, e.g. "/docs". Entries have no expiry and leave only through
     * invalidateAfterWrite.
     */
    private val listingCache = ConcurrentHashMap<String, List<FileEntry>>()
    private val listingLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Keys are canonical path, length, modified time and edge size joined by colons, so a changed
     * file misses its old entry.
     */
    private val thumbCache = ConcurrentHashMap<String, FileThumbnail>()
    private val summaryCache = ConcurrentHashMap<String, HtmlSummary>()
    private val fileCacheMutex = Mutex()
    private val textFileMutex = Mutex()
    /**
     * Access-order LinkedHashMap: iteration starts at the least recently used entry, which
     * rememberFile evicts first. Even a get reorders it, so every access holds fileCacheMutex.
     */
    private val fileCache = LinkedHashMap<String, CachedFile>(32, 0.75f, true)
    /**
     * Byte total of the bodies in fileCache, kept in step by rememberFile and
     * invalidateAfterWrite.
     */
    private var fileCacheBytes = 0

    init {
        if (!root.isDirectory || !root.canRead()) throw StorageException.Unavailable()
    }

    suspend fun list(path: String): List<FileEntry> {
        val key = normalizedPath(path)
        listingCache[key]?.let { return it }
        val lock = listingLocks.getOrPut(key) { Mutex() }
        return lock.withLock {
            // Checked again under the per-path lock. A caller that waited while another caller
            // listed the same directory returns that result instead of listing again.
            listingCache[key]?.let { return@withLock it }
            withContext(metadataIo) {
                storageOperation { listUncached(path).also { listingCache[key] = it } }
            }
        }
    }

    suspend fun thumbnail(path: String, maxEdge: Int = Thumbnails.TILE_EDGE): FileThumbnail = withContext(metadataIo) {
        storageOperation {
            val file = resolve(path, canonicalize = false)
            if (!file.isFile || !file.canRead()) throw StorageException.NotFile()
            // The requested edge is clamped, so 10 becomes 64 and 5000 becomes 2048.
            val size = maxEdge.coerceIn(64, 2048)
            val key = "${file.path}:${file.length()}:${file.lastModified()}:$size"
            thumbCache[key]?.let { return@storageOperation it }
            val bytes = Thumbnails.render(file, size) ?: throw StorageException.NotFile()
            // Once 64 entries exist, the whole cache is dropped rather than one entry at a time.
            if (thumbCache.size >= MAX_THUMB_CACHE_ENTRIES) thumbCache.clear()
            // The ETag leaves the path out: header values must stay ASCII.
            FileThumbnail(bytes, "\"${file.length()}-${file.lastModified()}-$size\"").also { thumbCache[key] = it }
        }
    }

    suspend fun htmlSummary(path: String): HtmlSummary = withContext(metadataIo) {
        storageOperation {
            val htmlFile = resolve(path, canonicalize = false)
            if (!htmlFile.isFile || !htmlFile.canRead()) throw StorageException.NotFile()
            val key = "${htmlFile.path}:${htmlFile.length()}:${htmlFile.lastModified()}"
            summaryCache[key]?.let { return@storageOperation it }

            // Only the bytes returned by a single read into a 64 KiB buffer are parsed. An empty
            // file gives an empty array.
            val bytes = htmlFile.inputStream().use { input ->
                val buffer = ByteArray(HTML_SUMMARY_BYTES)
                val read = input.read(buffer)
                if (read <= 0) byteArrayOf() else buffer.copyOf(read)
            }
            HtmlSummaries.parse(bytes).also {
                if (summaryCache.size >= 64) summaryCache.clear()
                summaryCache[key] = it
            }
        }
    }

    suspend fun isReadableFile(path: String): Boolean = withContext(metadataIo) {
        // Any failure, including an invalid path, yields false rather than an exception.
        runCatching {
            val file = resolve(path, canonicalize = false)
            file.isFile && file.canRead()
        }.getOrDefault(false)
    }

    suspend fun isReadableDirectory(path: String): Boolean = withContext(metadataIo) {
        runCatching {
            val directory = resolve(path, canonicalize = false)
            directory.isDirectory && directory.canRead()
        }.getOrDefault(false)
    }

    suspend fun cachedFile(path: String): CachedFile? {
        val key = normalizedPath(path)
        // Fast path without a thread switch. The lookup runs again inside the IO block because
        // another caller may have filled the entry meanwhile.
        fileCacheMutex.withLock { fileCache[key] }?.let { return it }
        return withContext(streamIo) {
            storageOperation {
                fileCacheMutex.withLock { fileCache[key] }?.let { return@storageOperation it }
                val file = resolve(path, canonicalize = false)
                if (!file.exists()) throw StorageException.NotFound()
                if (!file.isFile || !file.canRead()) throw StorageException.NotFile()
                val size = file.length()
                // Empty files and files over 2 MiB aren't cached, so the caller gets null.
                if (size <= 0L || size > MAX_CACHED_FILE_BYTES) return@storageOperation null
                val bytes = FileInputStream(file).use { it.readBytes() }
                val cached = CachedFile(
                    name = file.name.ifBlank { "file" },
                    bytes = bytes,
                    mime = mimeType(file.name),
                    modifiedAt = file.lastModified().takeIf { it > 0L },
                )
                // rememberFile returns the stored entry, which becomes the result.
                fileCacheMutex.withLock { rememberFile(key, cached) }
            }
        }
    }

    suspend fun saveUpload(directoryPath: String, relativePath: String, input: InputStream): FileEntry = withContext(streamIo) {
        storageOperation {
            // Metadata files, temp names and paths with no segments are rejected before any
            // directory is touched.
            if (shouldSkipUpload(relativePath)) throw StorageException.InvalidPath()
            val parent = resolve(directoryPath, canonicalize = true)
            if (!parent.isDirectory) throw StorageException.NotDirectory()
            if (!parent.canWrite()) throw StorageException.ReadOnly()

            val target = File(parent, relativeSegments(relativePath).joinToString(File.separator))
            target.parentFile?.mkdirs()
            val canonicalTarget = runCatching { target.canonicalFile }.getOrElse { throw StorageException.InvalidPath() }
            // The separator stops a sibling from passing. With root /data/Share, the path
            // /data/Shared/x fails because it doesn't start with "/data/Share/".
            if (canonicalTarget != root && !canonicalTarget.path.startsWith(root.path + File.separator)) {
                throw StorageException.InvalidPath()
            }
            if (canonicalTarget.isDirectory) throw StorageException.InvalidPath()

            val dir = canonicalTarget.parentFile ?: throw StorageException.InvalidPath()
            if (!dir.exists()) {
                if (!dir.mkdirs()) throw StorageException.Unavailable()
            }
            // The temp file sits in the target directory, so renameTo stays on one filesystem. Its
            // name matches isUploadTempName, so listings and resolve never expose it.
            val tmp = File(dir, ".pocket-upload-${System.nanoTime()}.part")
            try {
                tmp.outputStream().use { output -> copyFileStream(input, output) }
                // An existing target is deleted first. If deletion fails and the file is still
                // there, the upload aborts with Unavailable.
                if (canonicalTarget.exists()) {
                    if (!canonicalTarget.delete() && canonicalTarget.exists()) throw StorageException.Unavailable()
                }
                // If the rename fails, the bytes are copied over the target and the temp file is
                // removed.
                if (!tmp.renameTo(canonicalTarget)) {
                    tmp.copyTo(canonicalTarget, overwrite = true)
                    tmp.delete()
                }
            } catch (error: Exception) {
                // The partial temp file is removed on any failure, and the original error is
                // rethrown.
                tmp.delete()
                throw error
            }
            // The entry is built from the new file on disk, and only then are the caches for it
            // and its directories dropped.
            entryFor(canonicalTarget, canonicalTarget.name).also { invalidateAfterWrite(canonicalTarget) }
        }
    }

    suspend fun openFile(path: String): OpenedFile = withContext(streamIo) {
        storageOperation {
            val file = resolve(path, canonicalize = true)
            if (!file.exists()) throw StorageException.NotFound()
            if (!file.isFile || !file.canRead()) throw StorageException.NotFile()
            // A read-only descriptor that the returned OpenedFile carries. The caller owns it and
            // must close it.
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            OpenedFile(
                name = file.name.ifBlank { "download" },
                size = file.length().takeIf { it >= 0 },
                mime = mimeType(file.name),
                modifiedAt = file.lastModified().takeIf { it > 0 },
                descriptor = descriptor,
            )
        }
    }

    // Opens the file once and hands its stream to block; both are closed when block returns.
    suspend fun <T> withStreamInput(path: String, block: (InputStream) -> T): T {
        val opened = openFile(path)
        return try {
            // block runs in the caller's coroutine context after openFile has returned, not on
            // streamIo.
            opened.openInputAt(0L).input.use(block)
        } finally {
            opened.close()
        }
    }

    suspend fun readTextFile(path: String): EditableTextFile = withContext(streamIo) {
        // One mutex serves reads and writes, so a read never sees a file mid-truncate from
        // writeTextFile.
        textFileMutex.withLock {
            storageOperation {
                val file = resolve(path, canonicalize = true)
                requireEditableTextFile(file)
                // The length is checked before reading, and the bytes after it, in case the file
                // grew in between.
                if (file.length() > MAX_TEXT_FILE_BYTES) throw StorageException.TextFileTooLarge()
                val bytes = FileInputStream(file).use { it.readBytes() }
                if (bytes.size > MAX_TEXT_FILE_BYTES) throw StorageException.TextFileTooLarge()
                EditableTextFile(
                    name = file.name.ifBlank { "file" },
                    content = bytes.decodeUtf8(),
                    size = bytes.size.toLong(),
                    modifiedAt = file.lastModified().takeIf { it > 0L },
                )
            }
        }
    }

    suspend fun writeTextFile(path: String, content: String, createIfMissing: Boolean = false): EditableTextFile = withContext(streamIo) {
        textFileMutex.withLock {
            storageOperation {
                val file = resolve(path, canonicalize = true)
                val bytes = content.toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes, not characters. Two million three-byte characters
                // make 6,000,000 bytes, which is over 4,194,304, so they are rejected.
                if (bytes.size > MAX_TEXT_FILE_BYTES) throw StorageException.TextFileTooLarge()

                // The create path refuses the root or any existing file, checks the extension and
                // the parent, then writes through a hidden temp file and a rename.
                if (createIfMissing) {
                    if (file == root || file.exists()) throw StorageException.FileAlreadyExists()
                    if (!isEditableTextFileName(file.name)) throw StorageException.UnsupportedTextFile()
                    val parent = file.parentFile ?: throw StorageException.InvalidPath()
                    if (!parent.isDirectory) throw StorageException.NotDirectory()
                    if (!parent.canWrite()) throw StorageException.ReadOnly()
                    val tmp = File(parent, ".pocket-upload-${System.nanoTime()}.part")
                    try {
                        tmp.outputStream().use { it.write(bytes) }
                        if (!tmp.renameTo(file)) {
                            // If the rename failed because the file appeared meanwhile, the call
                            // fails. Otherwise the copy refuses to overwrite.
                            if (file.exists()) throw StorageException.FileAlreadyExists()
                            tmp.copyTo(file, overwrite = false)
                            tmp.delete()
                        }
                    } catch (error: Exception) {
                        tmp.delete()
                        throw error
                    }
                } else {
                    requireEditableTextFile(file)
                    if (!file.canWrite()) throw StorageException.ReadOnly()
                    // An existing file is truncated and rewritten in place, keeping the same file.
                    RandomAccessFile(file, "rw").use { output ->
                        output.setLength(0)
                        output.write(bytes)
                    }
                }

                EditableTextFile(
                    name = file.name.ifBlank { "file" },
                    content = content,
                    size = bytes.size.toLong(),
                    modifiedAt = file.lastModified().takeIf { it > 0L },
                ).also { invalidateAfterWrite(file) }
            }
        }
    }

    private fun listUncached(path: String): List<FileEntry> {
        val directory = resolve(path, canonicalize = false)
        if (!directory.isDirectory) throw StorageException.NotDirectory()
        // File.list returns null on an I/O error, which becomes Unavailable. Reserved names are
        // filtered out of the result.
        val children = directory.list()?.filterNot(::isHiddenSystemName) ?: throw StorageException.Unavailable()
        return sortFileEntries(children.map { name -> entryFor(File(directory, name), name) })
    }

    private fun entryFor(file: File, name: String): FileEntry {
        // Directories get null size and mime. Anything that isn't a directory, including special
        // files, is typed "file".
        val metadata = readMetadata(file)
        return FileEntry(
            name = name,
            type = if (metadata.isDirectory) "directory" else "file",
            size = if (metadata.isDirectory) null else metadata.size,
            mime = if (metadata.isDirectory) null else mimeType(name),
            modifiedAt = metadata.modifiedAt,
        )
    }

    private fun requireEditableTextFile(file: File) {
        if (!file.exists()) throw StorageException.NotFound()
        if (!file.isFile || !file.canRead()) throw StorageException.NotFile()
        if (!isEditableTextFileName(file.name)) throw StorageException.UnsupportedTextFile()
    }

    private fun ByteArray.decodeUtf8(): String {
        return runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(this))
                .toString()
        }.getOrElse { throw StorageException.InvalidTextEncoding() }
    }

    private fun readMetadata(file: File): FileMetadata {
        // Reads all attributes in one call. If that throws, the File getters below are used
        // instead.
        val attrs = runCatching {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        }.getOrNull()
        return if (attrs != null) {
            FileMetadata(
                isDirectory = attrs.isDirectory,
                isFile = attrs.isRegularFile,
                size = if (attrs.isDirectory || !attrs.isRegularFile) null else attrs.size(),
                modifiedAt = attrs.lastModifiedTime().toMillis().takeIf { it > 0L },
            )
        } else {
            FileMetadata(
                isDirectory = file.isDirectory,
                isFile = file.isFile,
                size = if (file.isDirectory || !file.isFile) null else file.length(),
                modifiedAt = file.lastModified().takeIf { it > 0L },
            )
        }
    }

    /**
     * Always returns the canonical file, with links followed, inside the root. Reserved names in
     * any segment are rejected before the file system is consulted.
     */
    private fun resolve(path: String, canonicalize: Boolean): File {
        val segments = segments(path)
        if (segments.any(::isHiddenSystemName)) throw StorageException.InvalidPath()
        val candidate = if (segments.isEmpty()) root else File(root, segments.joinToString(File.separator))
        val canonical = runCatching { candidate.canonicalFile }.getOrElse { throw StorageException.InvalidPath() }
        if (canonical != root && !canonical.path.startsWith(root.path + File.separator)) {
            throw StorageException.InvalidPath()
        }
        return canonical
    }

    /**
     * "a/b" and "/a/b" both become "/a/b", while "" and "/" become "/". A trailing slash fails in
     * segments.
     */
    private fun normalizedPath(path: String): String {
        val segments = segments(path)
        return if (segments.isEmpty()) "/" else "/" + segments.joinToString("/")
    }

    /**
     * Thumbnail and summary keys are matched with a trailing colon, so writing /x/a.txt doesn't
     * drop entries for /x/a.txt.bak.
     */
    private suspend fun invalidateAfterWrite(file: File) {
        val virtualPath = virtualPath(file) ?: return
        fileCacheMutex.withLock {
            fileCache.remove(virtualPath)?.let { fileCacheBytes -= it.bytes.size }
        }
        val prefix = "${file.path}:"
        thumbCache.keys.removeIf { it.startsWith(prefix) }
        summaryCache.keys.removeIf { it.startsWith(prefix) }
        // Listings are dropped for the file's directory and for each ancestor up to and including
        // the root, along with their locks.
        var current: File? = if (file.isDirectory) file else file.parentFile
        while (current != null) {
            val relativeDirectory = virtualPath(current) ?: break
            listingCache.remove(relativeDirectory)
            listingLocks.remove(relativeDirectory)
            if (current == root) break
            current = current.parentFile
        }
    }

    /**
     * With root /data/Share, /data/Share/docs/a.txt maps to "/docs/a.txt", the same form
     * normalizedPath gives. A path outside the root maps to null.
     */
    private fun virtualPath(file: File): String? {
        val canonical = runCatching { file.canonicalFile.path }.getOrNull() ?: return null
        if (canonical == root.path) return "/"
        if (!canonical.startsWith(root.path + File.separator)) return null
        return canonical.removePrefix(root.path).replace(File.separatorChar, '/')
    }

    /**
     * Evicts least recently used entries until the new body fits under 16 MiB. With 15 MiB cached,
     * a 2 MiB file evicts until the total is at most 14 MiB. An empty cache accepts the file
     * anyway.
     */
    private fun rememberFile(key: String, file: CachedFile): CachedFile {
        fileCache.remove(key)?.let { fileCacheBytes -= it.bytes.size }
        while (fileCache.isNotEmpty() && fileCacheBytes + file.bytes.size > FILE_CACHE_LIMIT_BYTES) {
            val first = fileCache.entries.iterator().next()
            fileCacheBytes -= first.value.bytes.size
            fileCache.remove(first.key)
        }
        fileCache[key] = file
        fileCacheBytes += file.bytes.size
        return file
    }

    private fun mimeType(fileName: String): String? {
        // "README" has no dot, so the extension is empty and the result is null. ".bashrc" looks
        // up "bashrc".
        val extension = fileName.substringAfterLast('.', "")
        if (extension.isEmpty() || extension == fileName) return null
        val normalized = extension.lowercase(Locale.ROOT)
        return runCatching {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalized)
        }.getOrNull() ?: when (normalized) {
            "epub" -> "application/epub+zip"
            "" -> "text/plain"
            else -> null
        }
    }

    // Maps security and I/O failures to StorageException.Unavailable; storage errors pass through.
    private inline fun <T> storageOperation(block: () -> T): T =
        try {
            block()
        } catch (error: StorageException) {
            // Caught first, so a StorageException passes through unchanged. Other runtime
            // exceptions propagate as they are.
            throw error
        } catch (error: SecurityException) {
            throw StorageException.Unavailable()
        } catch (error: IOException) {
            throw StorageException.Unavailable()
        }

    companion object {
        private const val MAX_TEXT_FILE_BYTES = 4 * 1024 * 1024
        private const val FILE_CACHE_LIMIT_BYTES = 16 * 1024 * 1024

        /**
         * On Android 11 and later this needs all-files access; earlier versions need both the read
         * and write storage permissions.
         */
        fun hasStorageAccess(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            }

        fun isReadable(context: Context, rootPath: String): Boolean {
            if (!hasStorageAccess(context)) return false
            return runCatching {
                val root = File(rootPath).canonicalFile
                root.isDirectory && root.canRead()
            }.getOrDefault(false)
        }

        /**
         * Requires readability first, then write permission on the canonical root.
         */
        fun isWritable(context: Context, rootPath: String): Boolean =
            isReadable(context, rootPath) && runCatching { File(rootPath).canonicalFile.canWrite() }.getOrDefault(false)

        /**
         * Backslashes count as separators. The path is skipped if it is empty, has a __MACOSX
         * segment anywhere, or ends in a reserved, OS metadata, "._"-prefixed or temp name.
         */
        fun shouldSkipUpload(relativePath: String): Boolean {
            val segments = relativePath.replace('\\', '/').split("/").filter(String::isNotEmpty)
            if (segments.isEmpty() || segments.any { it == "__MACOSX" }) return true
            val name = segments.last()
            return isHiddenSystemName(name) ||
                name == ".DS_Store" ||
                name == "Thumbs.db" ||
                name == "desktop.ini" ||
                name.startsWith("._") ||
                isUploadTempName(name)
        }

        /**
         * resolve rejects these names in any segment and listUncached hides them.
         */
        fun isHiddenSystemName(name: String): Boolean =
            name == ".pocketserver" || name == "workspaces.json" || isUploadTempName(name)

        fun isUploadTempName(name: String): Boolean =
            name.startsWith(".pocket-upload-") && name.endsWith(".part")

        /**
         * "notes.TXT" gives "txt" and is accepted. "Makefile" gives an empty extension and is
         * refused.
         */
        fun isEditableTextFileName(name: String): Boolean {
            val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return extension in EDITABLE_TEXT_EXTENSIONS
        }

        fun relativeSegments(relativePath: String): List<String> {
            val normalized = relativePath.replace('\\', '/')
            // Limits: at most 4096 characters, no NUL and no leading slash. Empty segments from
            // "a//b" are dropped, but more than 32 segments, or a segment over 255 characters,
            // fails.
            if (normalized.length > 4096 || normalized.indexOf('\u0000') >= 0 || normalized.startsWith("/")) {
                throw StorageException.InvalidPath()
            }
            val segments = normalized.split("/").filter(String::isNotEmpty)
            if (segments.isEmpty() || segments.size > 32) throw StorageException.InvalidPath()
            segments.forEach { segment ->
                if (segment == "." || segment == ".." || segment.length > 255 || segment.contains('\\')) {
                    throw StorageException.InvalidPath()
                }
            }
            return segments
        }

        fun segments(path: String): List<String> {
            // Unlike relativeSegments, an empty inner segment fails. "/docs/a.txt" gives ["docs",
            // "a.txt"], while "docs//a" and any path starting with "//" throw InvalidPath.
            if (path.length > 4096 || path.indexOf('\u0000') >= 0 || path.startsWith("//")) {
                throw StorageException.InvalidPath()
            }
            val trimmed = path.trimStart('/')
            if (trimmed.isEmpty()) return emptyList()
            return trimmed.split("/").onEach { segment ->
                if (segment.isEmpty() || segment == "." || segment == ".." || segment.contains('\\')) {
                    throw StorageException.InvalidPath()
                }
            }
        }
    }
}
