/*
 * Posts hand-built multipart bodies to the admin upload route through a fixture that is signed in
 * as admin. The fixture is created lazily, signing in on first use, and is closed after each test.
 * upload turns ordered name/value pairs into form parts, checks for 200, and returns the reply's
 * counts and errors as strings.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.storage.StorageException
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.Json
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

/** POST /api/admin/upload through the running server, as the admin page sends it. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Signs in once when the fixture is created. The admin cookie then serves every later call in
     * the test.
     */
    private val app by lazy { ServerFixture(temp.root).also { it.adminSignIn() } }

    @After
    fun stop() = app.close()

    /**
     * A name starting with "file:" becomes a file part named "file" with the rest as its filename;
     * any other name is a plain field. Order matters: a "rel" field before a file part gives that
     * file a relative path.
     */
    private fun upload(vararg parts: Pair<String, String>): Map<String, String> {
        val boundary = "pocket-boundary"
        val body = ByteArrayOutputStream()
        parts.forEach { (name, value) ->
            val file = name.startsWith("file:")
            val disposition = if (file) "name=\"file\"; filename=\"${name.removePrefix("file:")}\"" else "name=\"$name\""
            body.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n".toByteArray())
            if (file) body.write("Content-Type: application/octet-stream\r\n".toByteArray())
            body.write("\r\n$value\r\n".toByteArray())
        }
        // The closing delimiter ends the body after the last part.
        body.write("--$boundary--\r\n".toByteArray())
        val reply = app.request(
            "POST",
            "/api/admin/upload",
            body.toByteArray(),
            mapOf("Content-Type" to "multipart/form-data; boundary=$boundary"),
        )
        // Every upload must answer 200, even when files are skipped or fail. The body is passed as
        // the failure message.
        assertEquals(reply.text, 200, reply.status)
        // Each value's JSON text is trimmed of quotes, so 2 becomes "2" and a string loses its
        // quotes, while an array stays as JSON text.
        return Json.parseToJsonElement(reply.text).jsonObject.mapValues { it.value.toString().trim('"') }
    }

    @Test
    fun filesGoIntoTheChosenFolderOfACustomWorkspaceAndJunkIsSkipped() {
        val created = app.send("POST", "/api/admin/workspaces", """{"name":"Photos","password":"photo-pass"}""")
        val id = Json.parseToJsonElement(created.text).jsonObject.getValue("id").jsonPrimitive.content
        File(temp.root, "Photos/trip").mkdirs()
        // Expected trace: a.txt lands in trip, b.txt lands in trip/day2 through its rel, and
        // .DS_Store is skipped. That gives uploaded 2, skipped 1, failed 0.
        val result = upload(
            "workspace" to id,
            "dir" to "/trip",
            "file:a.txt" to "first",
            "rel" to "day2/b.txt",
            "file:b.txt" to "second",
            "file:.DS_Store" to "junk",
        )
        assertEquals("2", result["uploaded"])
        assertEquals("1", result["skipped"])
        assertEquals("0", result["failed"])
        assertEquals("first", File(temp.root, "Photos/trip/a.txt").readText())
        assertEquals("second", File(temp.root, "Photos/trip/day2/b.txt").readText())
        assertFalse(File(temp.root, "Photos/trip/.DS_Store").exists())
    }

    @Test
    fun reservedPathsOfThePersonalWorkspaceAreRefused() {
        // The folder exists inside the personal folder, yet uploads there are refused as an
        // invalid path.
        File(app.personal, "工作").mkdirs()
        val result = upload("workspace" to "personal", "dir" to "/工作", "file:x.txt" to "no")
        assertEquals("0", result["uploaded"])
        assertEquals("1", result["failed"])
        // The error text names the file, followed by InvalidPath's message.
        assertTrue(result.getValue("errors").contains("x.txt: " + StorageException.InvalidPath().message!!))
        assertFalse(File(temp.root, "个人资料/工作/x.txt").exists())
        // Nothing is written, either under the personal folder or at root level.
        assertFalse(File(temp.root, "工作/x.txt").exists())
    }
}
