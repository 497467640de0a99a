/*
 * Turns an EPUB read through DirectFileStorage into a chapter list, and serves chapter or resource
 * bytes from it. inspect follows META-INF/container.xml to the package document and builds an
 * id-keyed manifest. It then orders chapters by the spine and names them from NCX or XHTML
 * navigation documents. readChapter and readResource repeat the container and package lookup on
 * every call, because nothing is cached between calls. Every href passes through normalizeHref and
 * resolveZipPath, so lookups compare package-relative, slash-separated paths. Every ZIP read goes
 * through readEntry, whose entry-count and size limits raise StorageException.FileTooLarge.
 */
package com.cyrarex.pocketserver.storage

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException

/**
 * Streaming reader for EPUB (= ZIP) entries. Opens the book file once per call and walks
 * the ZIP entries in a forward-only [ZipInputStream] until the requested entry is found,
 * then reads its bytes.
 */
object EpubReader {
    /**
     * Each readEntry call rescans the ZIP from the start. One inspect therefore opens the book for
     * the container, the package and each navigation document, and once more when the
     * entry-listing fallback runs.
     */
    suspend fun inspect(storage: DirectFileStorage, bookPath: String): EpubBook {
        val packagePath = parsePackagePath(readEntry(storage, bookPath, CONTAINER_PATH, MAX_XML_BYTES))
        val packageDocument = parseXml(readEntry(storage, bookPath, packagePath, MAX_XML_BYTES))
        // Directory against which manifest hrefs are resolved: "OEBPS/content.opf" gives "OEBPS",
        // and a root-level "content.opf" gives "".
        val packageDirectory = packagePath.substringBeforeLast('/', "")
        val manifest = parseManifest(packageDocument, packageDirectory)

        val metadata = packageDocument.elementsByLocalName("metadata").firstOrNull()
        // Falls back to the book file name without its extension when the metadata title is
        // missing or blank, for example "books/Moby.epub" gives "Moby".
        val title = metadata?.firstText("title")?.takeIf { it.isNotBlank() }
            ?: bookPath.substringAfterLast('/').substringBeforeLast('.', bookPath)
        val author = metadata?.firstText("creator")?.takeIf { it.isNotBlank() }
        val spine = packageDocument.elementsByLocalName("spine").firstOrNull()
        // Itemrefs whose idref is not in the manifest, including items that parseManifest dropped,
        // are skipped silently while spine order is kept.
        val orderedItems = spine
            ?.elementsByLocalName("itemref")
            .orEmpty()
            .mapNotNull { reference -> manifest[reference.getAttribute("idref").trim()] }
        val navigationTitles = readNavigationTitles(storage, bookPath, manifest, spine)
        // Three fallbacks in order: HTML or XHTML spine items, then every HTML or XHTML manifest
        // item in manifest order, then a scan of the ZIP for HTML-like entries outside META-INF.
        val spineItems = orderedItems.filter(::isChapter)
            .ifEmpty { manifest.values.filter(::isChapter) }
            .ifEmpty { discoverChapterItems(storage, bookPath) }
        val chapters = spineItems.mapIndexed { index, item ->
            EpubChapter(
                href = item.href,
                title = navigationTitles[item.href] ?: chapterTitle(item.href, index),
                mediaType = item.mediaType,
            )
        }
        // A book with no chapter found by any fallback is rejected as a whole.
        if (chapters.isEmpty()) throw StorageException.InvalidPath()
        return EpubBook(title = title, author = author, chapters = chapters)
    }

    suspend fun readChapter(storage: DirectFileStorage, bookPath: String, chapterHref: String): EpubResource {
        val packageInfo = packageInfo(storage, bookPath)
        // Lookup is by normalized manifest href, not by id. If no manifest item matches, the href
        // is accepted as a raw ZIP path when it has an HTML-like extension, matching the discovery
        // fallback in inspect.
        val item = packageInfo.manifest.values.firstOrNull { it.href == chapterHref }
            ?: discoveredChapterItem(chapterHref)
            ?: throw StorageException.NotFound()
        // Manifest items that are not HTML or XHTML, such as images or CSS, must be read through
        // readResource.
        if (!isChapter(item)) throw StorageException.NotFile()
        return EpubResource(readEntry(storage, bookPath, item.zipPath, MAX_CHAPTER_BYTES), item.mediaType)
    }

    suspend fun readResource(storage: DirectFileStorage, bookPath: String, resourceHref: String): EpubResource {
        val packageInfo = packageInfo(storage, bookPath)
        // Unlike readChapter there is no raw ZIP-path fallback: only hrefs listed in the manifest
        // are served, under the larger resource limit.
        val item = packageInfo.manifest.values.firstOrNull { it.href == resourceHref }
            ?: throw StorageException.NotFound()
        return EpubResource(readEntry(storage, bookPath, item.zipPath, MAX_RESOURCE_BYTES), item.mediaType)
    }

    /**
     * Same container and package steps as the start of inspect, without metadata, spine or
     * navigation.
     */
    private suspend fun packageInfo(storage: DirectFileStorage, bookPath: String): PackageInfo {
        val packagePath = parsePackagePath(readEntry(storage, bookPath, CONTAINER_PATH, MAX_XML_BYTES))
        val packageDocument = parseXml(readEntry(storage, bookPath, packagePath, MAX_XML_BYTES))
        val packageDirectory = packagePath.substringBeforeLast('/', "")
        return PackageInfo(packageDirectory, parseManifest(packageDocument, packageDirectory))
    }

    private fun parsePackagePath(container: ByteArray): String {
        val document = parseXml(container)
        // Only the first rootfile is used. A missing full-path reads as "", which normalizeZipPath
        // rejects, and an undecodable percent escape is also mapped to InvalidPath.
        val fullPath = document.elementsByLocalName("rootfile").firstOrNull()
            ?.getAttribute("full-path")
            ?.runCatching(::decodeHref)?.getOrElse { throw StorageException.InvalidPath() }
            ?: throw StorageException.InvalidPath()
        return normalizeZipPath(fullPath)
    }

    private fun parseManifest(document: Document, packageDirectory: String): Map<String, ManifestItem> =
        document.elementsByLocalName("manifest").firstOrNull()
            ?.elementsByLocalName("item")
            .orEmpty()
            .mapNotNull { item ->
                val id = item.getAttribute("id").trim()
                // An href that is empty after stripping fragment and query, or that has a bad
                // percent escape, drops the item. A NUL character instead throws out of
                // parseManifest and fails the whole call.
                val href = normalizeHref(item.getAttribute("href")) ?: return@mapNotNull null
                // Parameters are cut off and the type is lowercased, so "application/xhtml+xml;
                // charset=utf-8" becomes "application/xhtml+xml" for isChapter.
                val mediaType = item.getAttribute("media-type").substringBefore(';').trim().lowercase()
                if (id.isEmpty() || mediaType.isEmpty()) return@mapNotNull null
                // Hrefs that climb above the ZIP root make resolveZipPath throw, and the item is
                // dropped; an example is "../x.html" from a root-level package.
                val zipPath = runCatching { resolveZipPath(packageDirectory, href) }.getOrNull()
                    ?: return@mapNotNull null
                // toMap keeps the last value for a duplicate id.
                id to ManifestItem(
                    href = href,
                    zipPath = zipPath,
                    mediaType = mediaType,
                    properties = item.getAttribute("properties").trim(),
                )
            }
            .toMap()

    private suspend fun readNavigationTitles(
        storage: DirectFileStorage,
        bookPath: String,
        manifest: Map<String, ManifestItem>,
        spine: Element?,
    ): Map<String, String> {
        // The spine's toc item is added first so its titles win in putIfAbsent. distinctBy keeps
        // that first occurrence when the same document also matches the NCX media type or the nav
        // property.
        val navigationItems = buildList {
            val navigationId = spine?.getAttribute("toc")?.trim().orEmpty()
            if (navigationId.isNotEmpty()) manifest[navigationId]?.let(::add)
            manifest.values
                .filter { item ->
                    item.mediaType == "application/x-dtbncx+xml" ||
                        item.properties.split(Regex("\\s+")).contains("nav")
                }
                .forEach(::add)
        }.distinctBy { it.zipPath }
        if (navigationItems.isEmpty()) return emptyMap()

        val titles = linkedMapOf<String, String>()
        // A navigation document that cannot be read or parsed is skipped instead of failing
        // inspect.
        navigationItems.forEach { navigationItem ->
            val document = runCatching { parseXml(readEntry(storage, bookPath, navigationItem.zipPath, MAX_XML_BYTES)) }
                .getOrNull() ?: return@forEach
            navigationEntries(document).forEach { entry ->
                val href = resolveNavigationHref(navigationItem.href, entry.href) ?: return@forEach
                // The first title seen for a target wins. Fragments are already stripped, so
                // "ch1.xhtml#a" and "ch1.xhtml#b" share one key and keep the earlier label.
                titles.putIfAbsent(href, entry.title)
            }
        }
        return titles
    }

    /**
     * Resolves a link against the navigation document's own directory, which yields a
     * package-relative path: base "Text/nav.xhtml" and link "ch1.xhtml#s1" give "Text/ch1.xhtml".
     * Links that leave the root return null.
     */
    private fun resolveNavigationHref(baseHref: String, rawHref: String): String? {
        val href = normalizeHref(rawHref) ?: return null
        val baseDirectory = baseHref.substringBeforeLast('/', "")
        return runCatching { resolveZipPath(baseDirectory, href) }.getOrNull()
    }

    /**
     * The non-null assertion holds because isChapterPath accepts only the extensions
     * discoveredChapterItem maps, and listEntryPaths has already normalized every path.
     */
    private suspend fun discoverChapterItems(storage: DirectFileStorage, bookPath: String): List<ManifestItem> =
        listEntryPaths(storage, bookPath)
            .filter(::isChapterPath)
            .map { path -> discoveredChapterItem(path)!! }

    private fun discoveredChapterItem(path: String): ManifestItem? {
        val zipPath = runCatching { normalizeZipPath(path) }.getOrNull() ?: return null
        val mediaType = when (zipPath.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "html", "htm" -> "text/html"
            "xhtml", "xht" -> "application/xhtml+xml"
            else -> return null
        }
        // Discovered items use the ZIP path as href too, so readChapter can later find them by
        // that same path.
        return ManifestItem(zipPath, zipPath, mediaType)
    }

    /**
     * Matches by extension alone, case-insensitively, and excludes anything under META-INF.
     */
    private fun isChapterPath(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("html", "htm", "xhtml", "xht") &&
            !path.startsWith("META-INF/", ignoreCase = true)

    /**
     * List the normalized path of every non-directory entry inside the EPUB ZIP, in
     * stored order.
     */
    private suspend fun listEntryPaths(storage: DirectFileStorage, bookPath: String): List<String> =
        withContext(streamIo) {
            // Applies the same per-entry limits as readEntry but without its running total, since
            // no entry data is read here.
            storage.withStreamInput(bookPath) { input ->
                buildList {
                    var entryCount = 0L
                    ZipInputStream(input).use { zip ->
                        while (true) {
                            // Checked per entry so that a cancelled request stops a long scan
                            // between entries.
                            coroutineContext.ensureActive()
                            val entry = zip.nextEntry ?: break
                            if (++entryCount > MAX_ZIP_ENTRIES ||
                                entry.size > MAX_ZIP_CENTRAL_DIRECTORY_BYTES ||
                                entry.compressedSize > MAX_ZIP_CENTRAL_DIRECTORY_BYTES ||
                                entry.extra?.size?.let { it > MAX_ZIP_EXTRA_FIELD_BYTES } == true ||
                                entry.comment?.toByteArray(StandardCharsets.UTF_8)?.size
                                    ?.let { it > MAX_ZIP_COMMENT_BYTES } == true
                            ) {
                                throw StorageException.FileTooLarge()
                            }
                            // Directories still count toward MAX_ZIP_ENTRIES before they are
                            // skipped.
                            if (entry.isDirectory) continue
                            add(normalizeZipPath(entry.name))
                        }
                    }
                }
            }
        }

    private fun isChapter(item: ManifestItem): Boolean =
        item.mediaType == "application/xhtml+xml" || item.mediaType == "text/html"

    /**
     * "Text/chapter01.xhtml" gives "chapter01". A name with no dot, or with an empty stem such as
     * ".xhtml", falls back to the 1-based position, so the third chapter becomes "3".
     */
    private fun chapterTitle(href: String, index: Int): String =
        href.substringAfterLast('/').substringBeforeLast('.', "").takeIf { it.isNotBlank() }
            ?: "${index + 1}"

    private fun navigationEntries(document: Document): List<NavigationEntry> {
        val ncxEntries = buildList {
            // Descendant lookups run in document order, so a parent navPoint takes its own content
            // and label before those of nested children. Nested navPoints are also visited as
            // entries of their own.
            document.elementsByLocalName("navPoint").forEach { navPoint ->
                val href = navPoint.elementsByLocalName("content").firstOrNull()
                    ?.getAttribute("src")?.trim()?.takeIf { it.isNotEmpty() }
                val title = navPoint.elementsByLocalName("navLabel").firstOrNull()
                    ?.firstText("text")?.normalizeNavigationTitle()
                if (href != null && title != null) add(NavigationEntry(href, title))
            }
        }
        // NCX entries take precedence; the XHTML nav branch runs only when no navPoint yields both
        // an href and a title.
        if (ncxEntries.isNotEmpty()) return ncxEntries

        // Prefers nav elements marked as a table of contents through epub:type or role doc-toc; if
        // none qualify, the first nav in the document is used.
        val tocElements = document.elementsByLocalName("nav").filter { navigation ->
            val type = navigation.getAttributeNS("http://www.idpf.org/2007/ops", "type").ifBlank {
                // Falls back to the attribute's qualified name when the namespaced lookup is
                // blank.
                navigation.getAttribute("epub:type")
            }
            type.split(Regex("\\s+")).contains("toc") || navigation.getAttribute("role") == "doc-toc"
        }.ifEmpty { document.elementsByLocalName("nav").take(1) }
        return tocElements.flatMap { navigation ->
            navigation.elementsByLocalName("a").mapNotNull { anchor ->
                val href = anchor.getAttribute("href").trim().takeIf { it.isNotEmpty() }
                // textContent includes the text of nested markup inside the link.
                val title = anchor.textContent.normalizeNavigationTitle()
                if (href != null && title != null) NavigationEntry(href, title) else null
            }
        }
    }

    /**
     * Collapses whitespace runs, trims and caps the title at 200 characters. An empty result maps
     * to null so the entry is dropped.
     */
    private fun String.normalizeNavigationTitle(): String? =
        replace(Regex("\\s+"), " ").trim().take(200).ifEmpty { null }

    private fun normalizeHref(value: String): String? {
        // Fragment and query are removed before percent decoding, so "ch%201.xhtml#p2" becomes "ch
        // 1.xhtml".
        val rawHref = value.substringBefore('#').substringBefore('?').trim()
        if (rawHref.isEmpty()) return null
        val href = rawHref.runCatching(::decodeHref).getOrElse { return null }
        val segments = ArrayDeque<String>()
        href.replace('\\', '/')
            .split('/')
            .filter { it.isNotEmpty() && it != "." }
            .forEach { segment ->
                if (segment.any { it.code == 0 }) throw StorageException.InvalidPath()
                // A ".." cancels a preceding real segment but is kept when nothing can be
                // cancelled. "a/../b" gives "b", while "../img/c.png" stays as it is for
                // resolveZipPath, where the base directory is known.
                if (segment == "..") {
                    if (segments.isNotEmpty() && segments.last() != "..") segments.removeLast()
                    else segments.addLast(segment)
                } else {
                    segments.addLast(segment)
                }
            }
        // Null when only empty or "." segments remain.
        return segments.takeIf { it.isNotEmpty() }?.joinToString("/")
    }

    /**
     * Joins a directory and a relative href into one ZIP path in which ".." must stay inside the
     * root. "OEBPS" plus "../Images/c.jpg" gives "Images/c.jpg", while "" plus "../c.jpg" throws
     * InvalidPath, as does an empty result.
     */
    private fun resolveZipPath(directory: String, href: String): String {
        val segments = ArrayDeque<String>()
        listOf(directory, href).forEach { value ->
            value.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }.forEach { segment ->
                if (segment.any { it.code == 0 }) throw StorageException.InvalidPath()
                if (segment == "..") {
                    if (segments.isEmpty()) throw StorageException.InvalidPath()
                    segments.removeLast()
                } else {
                    segments.addLast(segment)
                }
            }
        }
        return segments.takeIf { it.isNotEmpty() }?.joinToString("/") ?: throw StorageException.InvalidPath()
    }

    /**
     * Stricter than normalizeHref: there is no percent decoding and any ".." is rejected. Leading
     * slashes and "." segments are dropped, so "/OEBPS/./content.opf" gives "OEBPS/content.opf".
     */
    internal fun normalizeZipPath(value: String): String {
        val cleaned = value.replace('\\', '/').trimStart('/')
        val segments = ArrayDeque<String>()
        cleaned.split('/').filter { it.isNotEmpty() && it != "." }.forEach { segment ->
            if (segment == ".." || segment.any { it.code == 0 }) throw StorageException.InvalidPath()
            segments.addLast(segment)
        }
        return segments.takeIf { it.isNotEmpty() }?.joinToString("/") ?: throw StorageException.InvalidPath()
    }

    /**
     * Read one entry's bytes. [entryName] is normalized before it is compared with the
     * normalized entry names of the ZIP. Reading stops with [StorageException.FileTooLarge]
     * once more than [maxBytes] decompressed bytes were read; a missing entry raises
     * [StorageException.NotFound].
     */
    private suspend fun readEntry(
        storage: DirectFileStorage,
        bookPath: String,
        entryName: String,
        maxBytes: Long,
    ): ByteArray = withContext(streamIo) {
        val target = normalizeZipPath(entryName)
        storage.withStreamInput(bookPath) { input ->
            var entryCount = 0L
            // Running estimate over every entry seen so far in this scan, bounded by
            // MAX_ZIP_CENTRAL_DIRECTORY_BYTES for the scan as a whole.
            var skippedCentralDirectoryBytes = 0L
            ZipInputStream(input).use { zip ->
                while (true) {
                    coroutineContext.ensureActive()
                    val entry = zip.nextEntry ?: break
                    if (++entryCount > MAX_ZIP_ENTRIES) throw StorageException.FileTooLarge()
                    // A size of -1 means unknown, which is common in streamed local headers; such
                    // sizes are left out of the estimate.
                    val declaredSizes = listOf(entry.size, entry.compressedSize).filter { it in 0..MAX_ZIP_CENTRAL_DIRECTORY_BYTES }
                    // Per-entry estimate: 24 fixed bytes (two Long and two Int widths), plus the
                    // UTF-8 name, extra field and comment lengths, plus any known sizes.
                    var centralDirectoryBytes =
                        ((Long.SIZE_BYTES + Int.SIZE_BYTES) * 2 +
                            entry.name.toByteArray(StandardCharsets.UTF_8).size +
                            (entry.extra?.size ?: 0) +
                            (entry.comment?.toByteArray(StandardCharsets.UTF_8)?.size ?: 0)).toLong()
                    declaredSizes.forEach { centralDirectoryBytes += it }
                    if (entry.size > MAX_ZIP_CENTRAL_DIRECTORY_BYTES ||
                        entry.compressedSize > MAX_ZIP_CENTRAL_DIRECTORY_BYTES ||
                        entry.extra?.size?.let { it > MAX_ZIP_EXTRA_FIELD_BYTES } == true ||
                        entry.comment?.toByteArray(StandardCharsets.UTF_8)?.size?.let { it > MAX_ZIP_COMMENT_BYTES } == true ||
                        centralDirectoryBytes > MAX_ZIP_CENTRAL_DIRECTORY_BYTES ||
                        skippedCentralDirectoryBytes > MAX_ZIP_CENTRAL_DIRECTORY_BYTES - centralDirectoryBytes
                    ) {
                        throw StorageException.FileTooLarge()
                    }
                    // Added before the name check, so the matching entry also counts toward the
                    // budget.
                    skippedCentralDirectoryBytes += centralDirectoryBytes
                    // Every non-directory entry name is normalized. An invalid name anywhere
                    // before the target, for example one containing "..", therefore throws
                    // InvalidPath even though it was not requested.
                    if (entry.isDirectory || normalizeZipPath(entry.name) != target) {
                        // closeEntry skips the rest of this entry's data so that nextEntry reads
                        // the following header.
                        zip.closeEntry()
                        continue
                    }
                    // Returns from the withStreamInput lambda, so entries after the match are
                    // never read.
                    return@withStreamInput zip.readLimited(maxBytes, coroutineContext)
                }
            }
            // Reached only after the last entry has passed without a match.
            throw StorageException.NotFound()
        }
    }

    /**
     * Plus signs are escaped first because URLDecoder turns "+" into a space. With the escape,
     * "a+b.html" stays "a+b.html".
     */
    private fun decodeHref(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())

    /**
     * Any Exception or Error from configuration or parsing becomes InvalidPath, including a
     * rejected DOCTYPE or entity, so callers treat all malformed XML the same way.
     */
    private fun parseXml(bytes: ByteArray): Document = try {
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isValidating = false
            isExpandEntityReferences = false
            // Refuses DOCTYPE outright where the parser supports the feature. The external-entity
            // switches and the throwing entity resolver cover parsers that do not.
            setFeatureIfSupported("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
            setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
            // Guarded because some DocumentBuilderFactory implementations throw when the XInclude
            // setting is changed.
            runCatching { isXIncludeAware = false }
        }.newDocumentBuilder().apply {
            setEntityResolver { _, _ ->
                throw SAXException("External XML entities are disabled")
            }
        }.parse(ByteArrayInputStream(bytes))
    } catch (e: Exception) {
        throw StorageException.InvalidPath()
    } catch (e: Error) {
        throw StorageException.InvalidPath()
    }

    private fun DocumentBuilderFactory.setFeatureIfSupported(name: String, value: Boolean) {
        // Parsers that do not recognize a feature name throw here. The failure is ignored so that
        // parsing still proceeds with the remaining settings.
        runCatching { setFeature(name, value) }
    }

    private fun Document.elementsByLocalName(localName: String): List<Element> {
        // The wildcard namespace matches prefixed and unprefixed elements by local name, in
        // document order.
        val namespaced = getElementsByTagNameNS("*", localName)
        val elements = (0 until namespaced.length).mapNotNull { namespaced.item(it) as? Element }
        if (elements.isNotEmpty()) return elements
        // Falls back to the plain tag name when the namespaced lookup finds nothing.
        val plain = getElementsByTagName(localName)
        return (0 until plain.length).mapNotNull { plain.item(it) as? Element }
    }

    /**
     * Same lookup, limited to this element's descendants.
     */
    private fun Element.elementsByLocalName(localName: String): List<Element> {
        val namespaced = getElementsByTagNameNS("*", localName)
        val elements = (0 until namespaced.length).mapNotNull { namespaced.item(it) as? Element }
        if (elements.isNotEmpty()) return elements
        val plain = getElementsByTagName(localName)
        return (0 until plain.length).mapNotNull { plain.item(it) as? Element }
    }

    /**
     * Trimmed text of the first matching descendant, or null when there is none.
     */
    private fun Element.firstText(localName: String): String? =
        elementsByLocalName(localName).firstOrNull()?.textContent?.trim()

    /**
     * href is the normalized, package-relative form that callers look up by. zipPath is the
     * resolved entry name used for reading. properties keeps the raw space-separated attribute.
     */
    private data class ManifestItem(
        val href: String,
        val zipPath: String,
        val mediaType: String,
        val properties: String = "",
    )

    private data class NavigationEntry(val href: String, val title: String)

    private data class PackageInfo(
        val directory: String,
        val manifest: Map<String, ManifestItem>,
    )

    /**
     * 2 MiB limit for container, package and navigation XML.
     */
    private const val MAX_XML_BYTES = 2L * 1024L * 1024L
    /**
     * 12 MiB limit for one chapter.
     */
    private const val MAX_CHAPTER_BYTES = 12L * 1024L * 1024L
    /**
     * 32 MiB limit for one manifest resource.
     */
    private const val MAX_RESOURCE_BYTES = 32L * 1024L * 1024L
    private const val CONTAINER_PATH = "META-INF/container.xml"
    /**
     * Counts every entry, directories included, in both ZIP scans.
     */
    private const val MAX_ZIP_ENTRIES = 10_000L
    /**
     * 256 MiB bound on each entry's declared sizes and, in readEntry, on the running estimate for
     * the whole scan.
     */
    private const val MAX_ZIP_CENTRAL_DIRECTORY_BYTES = 256L * 1024L * 1024L
    /**
     * 64 KiB limit for one entry's extra field.
     */
    private const val MAX_ZIP_EXTRA_FIELD_BYTES = 64 * 1024
    /**
     * 64 KiB limit for one entry's UTF-8 comment.
     */
    private const val MAX_ZIP_COMMENT_BYTES = 64 * 1024
}
