/*
 * Drives the server's HTTP routes end to end through ServerFixture, which runs a real server on a
 * loopback port and keeps the cookies it sets. Sign-in state therefore carries over between calls
 * within one test. The app property starts one fixture on first use, and stop closes it only if it
 * was started. Tests that need other settings build their own fixture inside use. The JSON helpers
 * read primitive fields as their text, so numbers and booleans are compared as strings such as
 * "true" or "2".
 */
package com.cyrarex.pocketserver.server

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The web server's routes, through the running PocketServer. */
@RunWith(RobolectricTestRunner::class)
class PocketServerTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Receives every (ip, count) pair the server reports through onIpLocked.
     */
    private val lockedCalls = mutableListOf<Pair<String, Int>>()
    private var started: ServerFixture? = null
    /**
     * Created on first access rather than at construction, because TemporaryFolder.getRoot throws
     * until the rule has created the folder.
     */
    private val app: ServerFixture
        get() = started ?: ServerFixture(temp.root, { ip, count -> lockedCalls += ip to count }).also { started = it }

    @After
    fun stop() { started?.close() }

    private fun ServerFixture.Reply.json(): JsonElement = Json.parseToJsonElement(text)
    /**
     * Returns null when the field is absent. It throws if the element is not an object or the
     * field is not a primitive.
     */
    private operator fun JsonElement.get(name: String): String? = jsonObject[name]?.jsonPrimitive?.content
    /**
     * getValue throws NoSuchElementException when the field is missing, which fails the test at
     * that point.
     */
    private fun JsonElement.at(name: String): JsonElement = jsonObject.getValue(name)
    private fun ServerFixture.Reply.field(name: String): String? = json()[name]
    /**
     * Reading app.personal starts the server first, so these files are written into an already
     * running server's folder.
     */
    private fun file(path: String, text: String) = File(app.personal, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun pagesAnswerWithTheirContentTypes() {
        mapOf(
            "/" to "text/html", "/admin" to "text/html", "/app.js" to "text/javascript",
            "/i18n.js" to "text/javascript", "/styles.css" to "text/css",
            "/vendor/vue.global.prod.js" to "text/javascript",
        ).forEach { (path, type) ->
            val page = app.get(path)
            assertEquals(path, 200, page.status)
            // Uses startsWith so that a charset suffix after the type still passes.
            assertTrue(path, page.header("Content-Type")!!.startsWith(type))
            assertTrue(path, page.bytes.isNotEmpty())
        }
    }

    @Test
    fun healthReportsDeviceAndPorts() {
        val health = app.get("/api/health")
        assertEquals(200, health.status)
        assertEquals("ok", health.field("status"))
        assertEquals(app.port.toString(), health.field("httpPort"))
        assertEquals("true", health.field("adminConfigured"))
    }

    @Test
    fun threeWrongPinsLockTheClientAndReportItOnce() {
        val first = app.send("POST", "/api/auth/login", """{"pin":"111111"}""")
        assertEquals(401, first.status)
        // After the first wrong PIN, the message is expected to mention that two attempts remain.
        assertTrue(first.field("message")!!.contains("2"))
        repeat(2) { assertEquals(401, app.send("POST", "/api/auth/login", """{"pin":"111111"}""").status) }
        assertEquals(429, app.signIn().status)
        assertEquals(listOf("127.0.0.1" to 1), lockedCalls)
    }

    @Test
    fun sessionFollowsSignInAndLogout() {
        assertEquals("false", app.get("/api/auth/session").field("authenticated"))
        assertEquals(401, app.get("/api/files").status)
        assertEquals(200, app.signIn().status)
        assertEquals("true", app.get("/api/auth/session").field("authenticated"))
        assertEquals(200, app.get("/api/files").status)
        // Logout is checked by what follows it: the file list returns 401 again.
        assertEquals("false", app.request("POST", "/api/auth/logout").field("authenticated"))
        assertEquals(401, app.get("/api/files").status)
    }

    @Test
    fun adminSignInOpensSecurityStatus() {
        // The admin session is separate from the PIN session. A fresh admin session reports the
        // allowlist as off and no locked addresses.
        assertEquals(401, app.get("/api/admin/security").status)
        assertEquals(401, app.send("POST", "/api/admin/login", """{"password":"wrong-pass"}""").status)
        assertEquals(200, app.adminSignIn().status)
        assertEquals("true", app.get("/api/admin/session").field("authenticated"))
        val security = app.get("/api/admin/security").json()
        assertEquals("false", security["ipWhitelistEnabled"])
        assertEquals(0, security.at("lockedIps").jsonArray.size)
        app.request("POST", "/api/admin/logout")
        assertEquals(401, app.get("/api/admin/security").status)
    }

    /**
     * Signs in as admin and expects 201. The workspace name becomes a folder under root, which the
     * next test checks.
     */
    private fun createWorkspace(name: String, password: String): String {
        app.adminSignIn()
        val created = app.send("POST", "/api/admin/workspaces", """{"name":"$name","password":"$password"}""")
        assertEquals(201, created.status)
        return created.field("id")!!
    }

    @Test
    fun workspaceAdminCreatesRenamesChangesPasswordAndDisables() {
        val id = createWorkspace("Projects", "first-pass")
        assertTrue(File(temp.root, "Projects").isDirectory)
        // Each PATCH changes one field. After the password change, only the new password opens the
        // workspace.
        assertEquals("Plans", app.send("PATCH", "/api/admin/workspaces/$id", """{"name":"Plans"}""").field("name"))
        assertEquals(200, app.send("PATCH", "/api/admin/workspaces/$id", """{"password":"second-pass"}""").status)
        assertEquals(401, app.send("POST", "/api/workspaces/$id/login", """{"password":"first-pass"}""").status)
        assertEquals(200, app.send("POST", "/api/workspaces/$id/login", """{"password":"second-pass"}""").status)
        // DELETE disables rather than removes: the workspace stays listed with enabled false, but
        // its files answer 404.
        assertEquals("false", app.request("DELETE", "/api/admin/workspaces/$id").field("enabled"))
        val listed = app.get("/api/admin/workspaces").json().at("workspaces").jsonArray
        assertEquals("false", listed.first { it["id"] == id }["enabled"])
        assertEquals(404, app.get("/api/files?workspace=$id").status)
    }

    @Test
    fun workspacesAreListedUnlockedAndDroppedWhenTheirFolderVanishes() {
        val id = createWorkspace("Shared", "shared-pass")
        // Drops the admin session, so the checks below run as a plain PIN user.
        app.cookies.clear()
        app.signIn()
        val names = app.get("/api/workspaces").json().at("workspaces").jsonArray.map { it["id"] }
        // The built-in workspaces come first, then the custom one.
        assertEquals(listOf("personal", "work", id), names)
        // A custom workspace needs its own password login, even after the PIN sign-in.
        assertEquals("workspace_unauthorized", app.get("/api/files?workspace=$id").field("code"))
        assertEquals(200, app.send("POST", "/api/workspaces/$id/login", """{"password":"shared-pass"}""").status)
        assertEquals(200, app.get("/api/files?workspace=$id").status)
        // Removing the folder on disk is enough for the workspace to vanish from the list and for
        // its files to answer 404.
        File(temp.root, "Shared").deleteRecursively()
        assertFalse(app.get("/api/workspaces").text.contains(id))
        assertEquals(404, app.get("/api/files?workspace=$id").status)
    }

    @Test
    fun listingPutsFoldersFirst() {
        file("b.txt", "b")
        file("docs/a.txt", "a")
        app.signIn()
        val listing = app.get("/api/files?path=/").json()
        assertEquals("personal", listing["workspace"])
        // "docs" comes before "b.txt" even though "b" sorts first, because folders come first.
        assertEquals(listOf("docs", "b.txt"), listing.at("entries").jsonArray.map { it["name"] })
    }

    @Test
    fun downloadServesRangesAndRevalidates() {
        file("data.bin", "0123456789")
        app.signIn()
        // The range is inclusive: bytes 2 to 5 of the 10-byte file are "2345", reported as "bytes
        // 2-5/10".
        val part = app.get("/api/files/download?path=/data.bin", mapOf("Range" to "bytes=2-5"))
        assertEquals(206, part.status)
        assertEquals("2345", part.text)
        assertEquals("bytes 2-5/10", part.header("Content-Range"))
        assertTrue(part.header("Content-Disposition")!!.startsWith("attachment"))
        val etag = part.header("ETag")!!
        // Sending back the ETag from the partial reply is enough for a 304.
        assertEquals(304, app.get("/api/files/download?path=/data.bin", mapOf("If-None-Match" to etag)).status)
        // A range that starts at byte 20 lies past the end of the 10-byte file, so the reply is
        // 416.
        assertEquals(416, app.get("/api/files/download?path=/data.bin", mapOf("Range" to "bytes=20-")).status)
    }

    @Test
    fun viewAndBrowseShowFilesInline() {
        file("notes/hello.txt", "hello")
        app.signIn()
        val view = app.get("/api/files/view?path=/notes/hello.txt")
        assertEquals("hello", view.text)
        assertTrue(view.header("Content-Type")!!.startsWith("text/plain"))
        // /browse maps the rest of its URL onto a path in the personal workspace and returns the
        // same content.
        assertEquals("hello", app.get("/browse/notes/hello.txt").text)
    }

    @Test
    fun summaryReadsTheHtmlHead() {
        file("page.html", """<html><head><title>Trip</title><meta name="description" content="Notes"></head><body>x</body></html>""")
        app.signIn()
        val summary = app.get("/api/files/summary?path=/page.html").json()
        assertEquals("Trip", summary["title"])
        assertEquals("Notes", summary["description"])
    }

    @Test
    fun thumbnailIsAJpegThatRevalidates() {
        // A 400x200 PNG is written directly into the personal folder, and the thumbnail is
        // requested with edge=100.
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        File(app.personal, "pic.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.signIn()
        val thumb = app.get("/api/files/thumb?path=/pic.png&edge=100")
        assertEquals(200, thumb.status)
        assertEquals("image/jpeg", thumb.header("Content-Type"))
        assertEquals(304, app.get("/api/files/thumb?path=/pic.png&edge=100", mapOf("If-None-Match" to thumb.header("ETag")!!)).status)
    }

    @Test
    fun ebookIsInspectedAndItsChapterRead() {
        // A minimal EPUB: the container points to OPS/book.opf, whose spine holds one item, so
        // exactly one chapter is expected.
        ZipOutputStream(File(app.personal, "book.epub").outputStream()).use { zip ->
            mapOf(
                "mimetype" to "application/epub+zip",
                "META-INF/container.xml" to """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0"><rootfiles><rootfile full-path="OPS/book.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
                "OPS/book.opf" to """<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Sea</dc:title></metadata><manifest><item id="c1" href="one.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""",
                "OPS/one.xhtml" to "<html><body><p>Waves</p></body></html>",
            ).forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
        app.signIn()
        val book = app.get("/api/ebooks?path=/book.epub").json()
        assertEquals("Sea", book["title"])
        val href = book.at("chapters").jsonArray.single()["href"]!!
        // The href from inspection is placed in the query as is; "one.xhtml" needs no encoding.
        val chapter = app.get("/api/ebooks/chapter?book=/book.epub&href=$href")
        assertTrue(chapter.text.contains("Waves"))
        assertTrue(chapter.header("Content-Type")!!.startsWith("application/xhtml+xml"))
    }

    @Test
    fun readingProgressIsClampedSavedAndRead() {
        app.signIn()
        val body = """{"workspace":"personal","path":"/book.epub","chapterIndex":2,"scrollRatio":1.7}"""
        // A scrollRatio of 1.7 is stored clamped to 1.0, while chapterIndex is kept at 2.
        assertEquals("1.0", app.send("PUT", "/api/reading-progress", body).json().at("progress")["scrollRatio"])
        val progress = app.get("/api/reading-progress?workspace=personal&path=/book.epub").json().at("progress")
        assertEquals("2", progress["chapterIndex"])
        // A body with type "x" and no position fields is refused with 400.
        assertEquals(400, app.send("PUT", "/api/reading-progress", """{"workspace":"personal","path":"/a","type":"x"}""").status)
    }

    @Test
    fun textFilesAreCreatedSavedAndRead() {
        // Reading and writing text files is an admin route. The saved text is checked through the
        // API and also on disk.
        app.adminSignIn()
        val body = """{"workspace":"personal","path":"/todo.md","content":"# list","create":true}"""
        assertEquals(200, app.send("PUT", "/api/admin/files/text", body).status)
        assertEquals("# list", app.get("/api/admin/files/text?path=/todo.md").field("content"))
        assertEquals("# list", File(app.personal, "todo.md").readText())
    }

    @Test
    fun sitesRedirectRewriteAssetsAndLinkBack() {
        // The page links its stylesheet by a root-relative href, which the site view has to
        // rewrite.
        file("blog/index.html", """<html><head><link rel="stylesheet" href="/main.css"></head><body>Hi<br /><script>r = w / h</script></body></html>""")
        file("blog/main.css", "p{}")
        app.signIn()
        val redirect = app.get("/site/personal")
        assertEquals(302, redirect.status)
        // A site URL without a trailing slash is redirected to the same URL with one.
        assertEquals("/site/personal/", redirect.header("Location"))
        val page = app.get("/site/personal/blog/").text
        // "/main.css" is rewritten under the site prefix and the page's folder.
        assertTrue(page, page.contains("href=\"/site/personal/blog/main.css\""))
        // An added link back to the file browser, with its "&" escaped as "&amp;".
        assertTrue(page, page.contains("href=\"/?workspace=personal&amp;path=/\""))
        // Existing markup such as "<br />" and the "/" inside the script must come through
        // unchanged.
        assertTrue(page, page.contains("Hi<br /><script>r = w / h</script>"))
        val referer = "http://127.0.0.1:${app.port}/site/personal/blog/"
        // A root-relative request that carries a site page as its Referer is served from that
        // site's folder.
        assertEquals("p{}", app.get("/main.css", mapOf("Referer" to referer)).text)
    }

    @Test
    fun accessTokenOpensTheEntryPageOnce() {
        // A separate fixture with the access token turned on. Without the token even the health
        // route answers with an HTML 401 page.
        ServerFixture(temp.newFolder("gated"), configure = { it.copy(accessTokenEnabled = true) }).use { gated ->
            val denied = gated.get("/api/health")
            assertEquals(401, denied.status)
            assertTrue(denied.header("Content-Type")!!.startsWith("text/html"))
            val token = gated.server.getAccessToken()!!
            // The token opens the entry page and leaves a cookie, which is what lets the health
            // check pass next.
            assertEquals(200, gated.get("/?token=$token").status)
            assertEquals(200, gated.get("/api/health").status)
            gated.cookies.clear()
            // With the cookie gone, the same token is refused, so it works only once.
            assertEquals(401, gated.get("/?token=$token").status)
        }
    }

    @Test
    fun allowlistRefusesUnlistedAddressesButNotLoopback() {
        // An unlisted client is this machine's own LAN address, still connecting to 127.0.0.1.
        val lan = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .first { it is Inet4Address && !it.isLoopbackAddress }
        ServerFixture(temp.newFolder("listed"), configure = { it.copy(ipWhitelistEnabled = true, ipWhitelist = listOf("10.0.0.8")) }).use {
            assertEquals(200, it.get("/api/health").status)
            val reply = Socket().use { socket ->
                socket.bind(InetSocketAddress(lan, 0))
                socket.connect(InetSocketAddress("127.0.0.1", it.port))
                // Connection: close makes the server end the stream, so readBytes can return.
                socket.getOutputStream().write("GET /api/health HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".toByteArray())
                socket.getInputStream().readBytes().decodeToString()
            }
            assertTrue(reply, reply.startsWith("HTTP/1.1 403") && reply.contains("ip_not_allowed"))
        }
    }

    @Test
    fun debugLogAnswersNoContent() {
        // The debug log answers 204 without any sign-in.
        assertEquals(204, app.send("POST", "/api/debug/log", """{"message":"hi","data":{"a":"b"}}""").status)
    }
}
