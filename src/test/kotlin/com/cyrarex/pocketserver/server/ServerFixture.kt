/*
 * The constructor resets the app's preferences DataStore, writes the settings through ConfigStore,
 * reads the stored config back, and starts PocketServer with it. These steps run in that order
 * inside one runBlocking, so the server never starts on partial settings. request is the single
 * path to the server: the helpers below build on it, and every reply's Set-Cookie headers are
 * copied into cookies for the next call. close stops the server.
 */
package com.cyrarex.pocketserver.server

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.data.pocketDataStore
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The running PocketServer as the service starts it: settings saved through ConfigStore (folder,
 * PIN, admin password, workspaces), real Netty on a free 127.0.0.1 port, and a client that keeps
 * the cookies the server sets.
 */
class ServerFixture(
    val root: File,
    onIpLocked: (String, Int) -> Unit = { _, _ -> },
    configure: (ServerConfig) -> ServerConfig = { it },
) : AutoCloseable {
    val context: Context = ApplicationProvider.getApplicationContext()
    val store = ConfigStore(context)
    // Binds port 0 to get a free port from the OS, then closes the socket so the server can bind
    // that port.
    val port = ServerSocket(0).use { it.localPort }
    // Keeps insertion order, so the Cookie header lists cookies in the order they were first set.
    val cookies = linkedMapOf<String, String>()
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    val server: PocketServer

    init {
        val config = runBlocking {
            // Clears values left by an earlier fixture, since the DataStore belongs to the shared
            // application context.
            context.pocketDataStore.edit { it.clear() }
            store.setRootPath(root.path)
            store.setPin(PIN)
            store.setAdminPassword(ADMIN_PASSWORD)
            store.ensureWorkspaces(root.path)
            // configure runs after the port and HTTP overrides, so any field it sets wins,
            // including these.
            configure(store.config.first().copy(httpPort = port, httpEnabled = true, httpsEnabled = false))
        }
        server = PocketServer(context, config, onIpLocked).also { it.start() }
    }

    /** The personal workspace's folder. */
    val personal: File get() = File(root, "个人资料")

    // Holds one finished reply: status, headers and the whole body.
    class Reply(val status: Int, val headers: Map<String, List<String>>, val bytes: ByteArray) {
        val text: String get() = bytes.toString(Charsets.UTF_8)
        // Matches the header name case-insensitively and returns its first value only.
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun request(
        method: String,
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofByteArray) ?: HttpRequest.BodyPublishers.noBody())
        // Sends every stored cookie in one header, for example "a=1; b=2".
        if (cookies.isNotEmpty()) builder.header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
        // Defaults the body to JSON unless the caller supplies a Content-Type, as the multipart
        // upload does. The key check is case-sensitive.
        if (body != null && "Content-Type" !in headers) builder.header("Content-Type", "application/json")
        headers.forEach(builder::header)
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        // Keeps only the text before the first ';' and splits it at the first '='. An empty value
        // removes the cookie, so "sid=; Max-Age=0" drops sid.
        response.headers().allValues("Set-Cookie").forEach { cookie ->
            val (name, value) = cookie.substringBefore(';').split('=', limit = 2)
            if (value.isEmpty()) cookies.remove(name) else cookies[name] = value
        }
        return Reply(response.statusCode(), response.headers().map(), response.body())
    }

    fun get(path: String, headers: Map<String, String> = emptyMap()) = request("GET", path, headers = headers)
    fun send(method: String, path: String, json: String) = request(method, path, json.toByteArray())
    fun signIn() = send("POST", "/api/auth/login", """{"pin":"$PIN"}""")
    fun adminSignIn() = send("POST", "/api/admin/login", """{"password":"$ADMIN_PASSWORD"}""")

    override fun close() = server.stop()

    companion object {
        const val PIN = "246810"
        const val ADMIN_PASSWORD = "admin-secret"
    }
}
