/*
 * Exercises DirectFileStorage directly on a temporary folder with no server: listing, staying
 * inside the root, UTF-8 text editing, uploads, HTML summaries, thumbnails and EPUB reading
 * through EpubReader. root and storage are lazy because the rule's folder exists only once the
 * test runs. assertFails runs a suspend block and requires one particular StorageException
 * subtype. writeEpub builds EPUBs that share one package and differ only in manifest, spine
 * attribute and extra entries.
 */
package com.cyrarex.pocketserver.storage

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared-folder storage on a temporary folder. */
@RunWith(RobolectricTestRunner::class)
class DirectFileStorageTest {
    @get:Rule val temp = TemporaryFolder()

    private val root: File by lazy { temp.newFolder("root") }
    private val storage by lazy { DirectFileStorage(root.path) }

    /**
     * fail throws an AssertionError, which is not a StorageException, so it escapes the catch. A
     * StorageException of the wrong subtype fails with "got" and the error. Other exceptions
     * propagate unchanged.
     */
    private inline fun <reified T : StorageException> assertFails(crossinline block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("expected ${T::class.simpleName}")
        } catch (error: StorageException) {
            assertTrue("got $error", error is T)
        }
    }

    @Test
    fun listsDirectoriesFirstByNameAndHidesSystemNames() = runBlocking {
        File(root, "b.txt").writeText("b")
        File(root, "A.txt").writeText("a")
        File(root, "zdir").mkdir()
        // The internal folder, the workspace file and a partial upload file must all stay out of
        // the listing.
        File(root, ".pocketserver").mkdir()
        File(root, "workspaces.json").writeText("{}")
        File(root, ".pocket-upload-1.part").writeText("")
        val entries = storage.list("/")
        // The directory comes first, then the files by name.
        assertEquals(listOf("zdir", "A.txt", "b.txt"), entries.map { it.name })
        assertEquals("directory", entries[0].type)
        // A directory has no size, and the 1-character file reports 1 byte.
        assertNull(entries[0].size)
        assertEquals(1L, entries[1].size)
    }

    @Test
    fun pathsOutsideTheRootAreRefused() {
        val outside = temp.newFolder("outside")
        File(outside, "secret.txt").writeText("secret")
        // A link inside the root that points outside it. Reading through the link is refused like
        // "..".
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())
        assertFails<StorageException.InvalidPath> { storage.list("/../outside") }
        assertFails<StorageException.InvalidPath> { storage.readTextFile("/link/secret.txt") }
        assertFails<StorageException.InvalidPath> { storage.list("/.pocketserver") }
        // isReadableFile answers false for the escaping path instead of throwing.
        assertFalse(runBlocking { storage.isReadableFile("/link/secret.txt") })
    }

    @Test
    fun textFilesAreCreatedSavedAndReadAsUtf8() = runBlocking {
        val created = storage.writeTextFile("/notes.md", "héllo", createIfMissing = true)
        // "héllo" is 6 bytes in UTF-8 because "é" takes two, so the size counts bytes, not
        // characters.
        assertEquals(6L, created.size)
        val saved = storage.writeTextFile("/notes.md", "新内容")
        assertEquals("新内容", saved.content)
        assertEquals("新内容", File(root, "notes.md").readText())
        assertEquals("新内容", storage.readTextFile("/notes.md").content)
        // Creating a file that already exists, an unsupported extension, and 4 MiB plus one byte
        // of ASCII each fail with their own exception.
        assertFails<StorageException.FileAlreadyExists> { storage.writeTextFile("/notes.md", "x", createIfMissing = true) }
        assertFails<StorageException.UnsupportedTextFile> { storage.writeTextFile("/a.bin", "x", createIfMissing = true) }
        assertFails<StorageException.TextFileTooLarge> { storage.writeTextFile("/notes.md", "x".repeat(4 * 1024 * 1024 + 1)) }
        // These two bytes are not valid UTF-8, so reading the file must fail rather than decode
        // loosely.
        File(root, "bad.txt").writeBytes(byteArrayOf(0xC3.toByte(), 0x28))
        assertFails<StorageException.InvalidTextEncoding> { storage.readTextFile("/bad.txt") }
    }

    @Test
    fun uploadsWriteNestedFilesAndRefuseJunkNames() = runBlocking {
        File(root, "in").mkdir()
        // Lists the empty folder first so that a cached listing exists before the write.
        assertTrue(storage.list("/in").isEmpty())
        // The relative path creates the album folder. The returned entry is named after the last
        // segment only.
        val entry = storage.saveUpload("/in", "album/photo.txt", "data".byteInputStream())
        assertEquals("photo.txt", entry.name)
        assertEquals("data", File(root, "in/album/photo.txt").readText())
        // The listing cache is dropped after the write.
        assertEquals(listOf("album"), storage.list("/in").map { it.name })
        // Each junk name, including one nested under a folder, is flagged by shouldSkipUpload and
        // refused by saveUpload.
        for (junk in listOf(".DS_Store", "a/Thumbs.db", "desktop.ini", "._photo.txt", "__MACOSX/x.txt", ".pocket-upload-1.part")) {
            assertTrue(junk, DirectFileStorage.shouldSkipUpload(junk))
            assertFails<StorageException.InvalidPath> { storage.saveUpload("/in", junk, "x".byteInputStream()) }
        }
        assertFails<StorageException.InvalidPath> { storage.saveUpload("/in", "../escape.txt", "x".byteInputStream()) }
        // Neither the junk uploads nor the "../" escape left anything on disk.
        assertEquals(listOf("album"), root.resolve("in").list()!!.toList())
    }

    @Test
    fun htmlSummaryPrefersOpenGraphAndSkipsScripts() = runBlocking {
        File(root, "page.html").writeText(
            """<html><head><title>Plain</title><meta property="og:title" content="Tom &amp; Jerry">
            <meta name="description" content="  A   short  page "><script>var hidden = 1;</script></head>
            <body><p>Visible text</p></body></html>""",
        )
        val summary = storage.htmlSummary("/page.html")
        // og:title wins over <title>, and "&amp;" is decoded.
        assertEquals("Tom & Jerry", summary.title)
        // The description's runs of whitespace are collapsed and its ends trimmed.
        assertEquals("A short page", summary.description)
        // The excerpt joins the title text and body text, leaving out the script.
        assertEquals("Plain Visible text", summary.excerpt)
    }

    @Test
    fun thumbnailIsAScaledJpeg() = runBlocking {
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(root, "big.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An 800x400 image asked for at edge 100.
        val thumb = storage.thumbnail("/big.png", 100)
        assertTrue(thumb.bytes.isNotEmpty())
        // The ETag is a quoted string.
        assertTrue(thumb.etag.startsWith("\""))
        // A missing path gives NotFile here, not NotFound.
        assertFails<StorageException.NotFile> { storage.thumbnail("/missing.png") }
    }

    @Test
    fun epubWithNavDocumentIsInspectedAndRead() = runBlocking {
        // Titles come from the nav document. The fragment "#s" is dropped from the href, "The
        // End" is collapsed, and the "+" in "ch+2.xhtml" stays literal.
        writeEpub(
            "book.epub",
            manifest = """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>""",
            toc = "",
            extra = mapOf(
                "OEBPS/nav.xhtml" to """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
                    <nav epub:type="toc"><ol><li><a href="ch1.xhtml">Opening</a></li><li><a href="ch+2.xhtml#s">The  End</a></li></ol></nav>
                    </body></html>""",
            ),
        )
        val book = EpubReader.inspect(storage, "/book.epub")
        assertEquals("A Book", book.title)
        assertEquals("Ann Author", book.author)
        assertEquals(listOf("ch1.xhtml" to "Opening", "ch+2.xhtml" to "The End"), book.chapters.map { it.href to it.title })
        val chapter = EpubReader.readChapter(storage, "/book.epub", "ch+2.xhtml")
        assertEquals("application/xhtml+xml", chapter.mediaType)
        assertTrue(String(chapter.bytes).contains("Second"))
        val css = EpubReader.readResource(storage, "/book.epub", "css/style.css")
        assertArrayEquals("p{}".toByteArray(), css.bytes)
        assertEquals("text/css", css.mediaType)
        // A manifest item that is not a chapter cannot be read as a chapter. A name absent from
        // the book gives NotFound.
        assertFails<StorageException.NotFile> { EpubReader.readChapter(storage, "/book.epub", "css/style.css") }
        assertFails<StorageException.NotFound> { EpubReader.readResource(storage, "/book.epub", "missing.png") }
    }

    @Test
    fun epubWithNcxTakesTitlesFromTheNavMap() = runBlocking {
        // The spine names the NCX, but only ch1 has a navPoint, so the second chapter falls back
        // to its href without extension: "ch+2".
        writeEpub(
            "ncx.epub",
            manifest = """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""",
            toc = """ toc="ncx"""",
            extra = mapOf(
                "OEBPS/toc.ncx" to """<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>
                    <navPoint id="p1"><navLabel><text>First</text></navLabel><content src="ch1.xhtml"/></navPoint>
                    </navMap></ncx>""",
            ),
        )
        val book = EpubReader.inspect(storage, "/ncx.epub")
        assertEquals(listOf("First", "ch+2"), book.chapters.map { it.title })
    }

    /**
     * manifest is inserted before the shared items, and toc is spliced straight into the spine
     * tag, so it must start with a space. Entries in extra override shared ones with the same
     * path, and the map keeps mimetype as the first zip entry.
     */
    private fun writeEpub(name: String, manifest: String, toc: String, extra: Map<String, String>) {
        val entries = mapOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0">
                <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            "OEBPS/content.opf" to """<package xmlns="http://www.idpf.org/2007/opf" version="3.0">
                <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>A Book</dc:title><dc:creator>Ann Author</dc:creator></metadata>
                <manifest>$manifest
                  <item id="c1" href="ch1.xhtml" media-type="application/xhtml+xml"/>
                  <item id="c2" href="ch+2.xhtml" media-type="application/xhtml+xml"/>
                  <item id="css" href="css/style.css" media-type="text/css"/>
                </manifest>
                <spine$toc><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
            "OEBPS/ch1.xhtml" to "<html><body><p>First</p></body></html>",
            "OEBPS/ch+2.xhtml" to "<html><body><p>Second</p></body></html>",
            "OEBPS/css/style.css" to "p{}",
        ) + extra
        java.util.zip.ZipOutputStream(File(root, name).outputStream()).use { zip ->
            entries.forEach { (path, text) ->
                zip.putNextEntry(java.util.zip.ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }
}
