/*
 * Sets up the server's HTTP routing: a JSON API under /api, browse and per-workspace site routes,
 * optional CA certificate downloads, the web app's static assets, and a catch-all that serves
 * website files. Every route handler receives the same shared state: the PIN, workspace and admin
 * session stores, the workspace token index, the rate limiter, the registry and the config store.
 * The file also holds call helpers for those handlers, covering locale and translated messages,
 * client address, lockout messages and a global-session gate. Website serving tries path
 * candidates, then index pages, and picks a root directory by scoring candidate directories.
 */
package com.cyrarex.pocketserver.server

import android.content.Context
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.i18n.AppLocale
import com.cyrarex.pocketserver.i18n.WebStrings
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.security.SessionTokens
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers every route on the given Routing. Flags and PIN digests are read once here and
 * captured by the handler lambdas, so changing them takes a new call to this function. Ktor
 * prefers constant segments over a tailcard, so the final /{path...} route only gets requests that
 * no more specific route matches.
 */
internal fun configureRoutes(
    httpsEnabled: Boolean,
    caBytes: ByteArray?,
    context: Context,
    admin: PinDigest?,
    httpsPort: Int?,
    httpPort: Int?,
    httpEnabled: Boolean,
    ipWhitelistEnabled: Boolean,
    pinAuthEnabled: Boolean,
    limiter: LoginRateLimiter,
    pin: PinDigest?,
    onIpLocked: (client: String, lockedCount: Int) -> Unit,
    sessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionTokenIndex: ConcurrentHashMap<String, String>,
    adminSessions: SessionStore,
    allowedAddresses: Set<String>,
    registry: WorkspaceRegistry,
    configStore: ConfigStore,
    assets: WebAssets,
    routing: Routing,
) {
    // API routes are grouped under the /api prefix; {id} is the workspace identifier path
    // parameter read by the workspace handlers.
    routing.route("/api") {
        get("/health") { respondHealth(context, admin, httpsPort, httpsEnabled, httpPort, httpEnabled, ipWhitelistEnabled) }
        // A new LoginHandler is built for each request. Its lockout state lives in the shared
        // limiter, not in the handler.
        post("/auth/login") { LoginHandler(pinAuthEnabled, limiter, pin, onIpLocked, sessions)(this) }
        post("/auth/logout") {
            // Logout receives the workspace session store and token index as well as the global
            // sessions.
            logout(sessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled)
        }
        get("/auth/session") { sessionCheck(sessions, pinAuthEnabled) }
        post("/admin/login") {
            // Admin login shares the same limiter and lockout callback as PIN login, so failures
            // on both endpoints go through one limiter.
            adminLogin(admin, limiter, onIpLocked, adminSessions)
        }
        post("/admin/logout") { respondAdminLogout(adminSessions, admin) }
        get("/admin/session") { respondAdminSession(adminSessions, admin) }
        get("/admin/security") {
            respondSecurityStatus(adminSessions, admin, ipWhitelistEnabled, allowedAddresses, limiter)
        }
        get("/workspaces") {
            respondWorkspaceList(sessions, adminSessions, pinAuthEnabled, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        post("/workspaces/{id}/login") {
            // Workspace login gets both the global and admin stores and the workspace session
            // store with its token index.
            handleWorkspaceLogin(
                sessions,
                adminSessions,
                pinAuthEnabled,
                registry,
                limiter,
                onIpLocked,
                workspaceSessions,
                workspaceSessionTokenIndex,
                configStore,
            )
        }
        get("/admin/workspaces") {
            workspaceListHandler(adminSessions, admin, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        post("/admin/workspaces") {
            createWorkspaceRoute(adminSessions, admin, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        patch("/admin/workspaces/{id}") {
            handleWorkspaceUpdate(adminSessions, admin, registry, configStore, workspaceSessions, workspaceSessionTokenIndex)
        }
        delete("/admin/workspaces/{id}") {
            disableWorkspace(this, adminSessions, admin, registry, configStore, workspaceSessions, workspaceSessionTokenIndex)
        }
        post("/admin/upload") {
            // Upload and the text-file read/write handlers receive the admin session store and
            // admin digest.
            UploadHandler(adminSessions, admin, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)(this)
        }
        get("/admin/files/text") {
            TextFileHandler(adminSessions, admin, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)(this)
        }
        put("/admin/files/text") {
            TextFileUpdateHandler(adminSessions, admin, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)(this)
        }
        get("/files") {
            // Each file and ebook route below gets the same seven arguments: registry, all three
            // session stores, token index, PIN flag and config store.
            fileListRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks") {
            epubInspectRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks/chapter") {
            serveChapter(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks/resource") {
            serveResource(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/reading-progress") {
            readingProgressRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        put("/reading-progress") {
            ReadingProgressUpdateRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
        }
        get("/files/thumb") {
            ThumbnailHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
        }
        get("/files/summary") {
            SummaryHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
        }
        get("/files/download") {
            downloadFile(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/files/view") {
            viewFile(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        post("/debug/log") { debugLog() }
    }
    routing.get("/browse/{path...}") {
        // Browse paths keep any number of trailing segments in the "path" tailcard parameter.
        BrowseRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
    }
    routing.get("/site/{workspace}") {
        // A URL with only the workspace segment goes to the redirect route; URLs with segments
        // after it go to WebsiteFileRoute.
        WorkspaceRedirectRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
    }
    routing.get("/site/{workspace}/{path...}") {
        WebsiteFileRoute(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)(this)
    }
    if (httpsEnabled) {
        // Throws IllegalArgumentException while routes are being set up if HTTPS is enabled but
        // no certificate bytes were given. The server then fails at startup instead of serving an
        // empty certificate later.
        val caCertificate = requireNotNull(caBytes)
        // The same certificate bytes are served under both .crt and .cer names.
        routing.get("/ca.crt") { respondCertificateCrt(caCertificate) }
        routing.get("/ca.cer") { respondCertificateCer(caCertificate) }
    }
    // Fixed app entry pages and assets come from WebAssets, not from workspace storage.
    routing.get("/") { respondIndexHtml(assets) }
    routing.get("/admin") { respondAdminHtml(assets) }
    routing.get("/app.js") { respondAppJs(assets) }
    routing.get("/i18n.js") { serveI18nScript(assets) }
    routing.get("/styles.css") { respondStyles(assets) }
    routing.get("/vendor/vue.global.prod.js") { respondVue(assets) }
    routing.get("/{path...}") {
        // Catch-all for any other path, served as a website file with the same session arguments
        // as the site routes.
        respondWebsite(workspaceSessions, workspaceSessionTokenIndex, registry, sessions, adminSessions, pinAuthEnabled, configStore)
    }
}

/**
 * Exact match only: "/admin/" or "/index.html" return false.
 */
internal fun isAccessEntryPath(path: String): Boolean = path == "/" || path == "/admin"

/**
 * Sends a 401 HTML page in the client's language. "private, no-store" tells browsers and proxies
 * not to store it. The translated message is HTML-escaped before it goes into the body.
 */
internal suspend fun ApplicationCall.respondAccessTokenRequired() {
    response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    respondText(
        """
            <!doctype html>
            <html lang="${locale().htmlLang}">
            <head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>PocketServer</title></head>
            <body><p>${htmlEscape(t("html.access_expired"))}</p></body>
            </html>
        """.trimIndent(),
        ContentType.Text.Html,
        HttpStatusCode.Unauthorized,
    )
}

/**
 * Passes the raw Cookie header, or null when absent, to SessionTokens.collectAccess.
 */
internal fun ApplicationCall.accessTokens(): List<String> =
    SessionTokens.collectAccess(request.headers[HttpHeaders.Cookie])

/** Normalized remote address of this client, or "unknown" when the remote host is blank. */
fun ApplicationCall.clientAddress(): String {
    // When normalize returns null, the trimmed raw remote address is used instead, and "unknown"
    // replaces a blank one.
    return IpAddressAccess.normalize(request.local.remoteAddress)
        ?: request.local.remoteAddress.trim().ifEmpty { "unknown" }
}

/**
 * Parsed again from the Accept-Language header on every call, so each t() call reparses it.
 */
internal fun ApplicationCall.locale(): AppLocale =
    AppLocale.fromAcceptLanguage(request.headers[HttpHeaders.AcceptLanguage])

fun ApplicationCall.t(key: String, vararg args: Any): String =
    WebStrings.t(locale(), key, *args)

/**
 * The error code stays untranslated; only the message is localized for the caller.
 */
fun ApplicationCall.apiError(code: String, messageKey: String, vararg args: Any): ApiError =
    ApiError(code, t(messageKey, *args))

/**
 * Both branches translate prefixKey first and insert it into the outer message. In the unlocked
 * case the text also gets remainingAttempts and MAX_FAILURES, e.g. 2 left out of the limit.
 */
fun ApplicationCall.failureMessage(
    prefixKey: String,
    failure: LoginRateLimiter.FailureResult,
): String =
    if (failure.locked) {
        t("error.locked_after", t(prefixKey))
    } else {
        t(
            "error.attempts_left",
            t(prefixKey),
            failure.remainingAttempts,
            LoginRateLimiter.MAX_FAILURES,
        )
    }

fun notifyIfNewlyLocked(
    client: String,
    failure: LoginRateLimiter.FailureResult,
    onIpLocked: (client: String, lockedCount: Int) -> Unit,
) {
    // Only the failure that first locks the client triggers the callback, so each lock is reported
    // once. runCatching swallows exceptions from the callback so the login response is still sent.
    if (failure.newlyLocked) {
        runCatching { onIpLocked(client, failure.lockedClientCount) }
    }
}

/**
 * Returns true when PIN auth is off or any cookie holds a token valid in either store. A false
 * return means a 401 has already been sent, so the caller must stop without responding again.
 */
suspend fun ApplicationCall.requireGlobalSession(
    sessions: SessionStore,
    adminSessions: SessionStore,
    pinAuthEnabled: Boolean,
): Boolean {
    // The cookie may carry several tokens; the first one still valid is kept.
    val globalToken = sessionTokens().firstOrNull { sessions.isValid(it) }
    val adminToken = adminTokens().firstOrNull { adminSessions.isValid(it) }
    if (!pinAuthEnabled || globalToken != null || adminToken != null) {
        // The valid tokens are written back as cookies on success.
        globalToken?.let { setSessionCookie(it) }
        adminToken?.let { setAdminCookie(it) }
        return true
    }
    respond(HttpStatusCode.Unauthorized, apiError("unauthorized", "error.need_pin"))
    return false
}

// Tries each website path candidate in turn: resolves its root directory and serves the file.
// The first candidate that succeeds ends the search; otherwise the last storage error is rethrown.
internal suspend fun ApplicationCall.respondWebsiteFile(storage: DirectFileStorage, path: String, workspaceId: String) {
    var lastError: StorageException? = null
    for (candidate in websitePathCandidates(path)) {
        try {
            respondWebsiteFileAtPath(
                storage = storage,
                path = candidate,
                workspaceId = workspaceId,
                websiteDirectory = resolveWebsiteRootDirectory(
                    storage = storage,
                    path = candidate,
                    workspaceId = workspaceId,
                    referer = request.headers[HttpHeaders.Referrer]
                )
            )
            // The first candidate that is served ends the search; later candidates are never
            // tried.
            return
        } catch (error: StorageException.NotFile) {
            lastError = error
        } catch (error: StorageException.NotFound) {
            lastError = error
        }
    }
    // Only NotFile and NotFound move on to the next candidate; other storage errors propagate at
    // once. websitePathCandidates always returns at least one path, so the NotFound fallback only
    // applies to an empty list.
    throw lastError ?: StorageException.NotFound()
}

// Serves the file at the given path, or, if the path is a directory, its first existing index page.
private suspend fun ApplicationCall.respondWebsiteFileAtPath(
    storage: DirectFileStorage,
    path: String,
    workspaceId: String,
    websiteDirectory: String
) {
    val filePath = normalizeWebsiteStoragePath(path)
    try {
        // NotFile means the path exists but is not a regular file, so the directory-index search
        // runs; a NotFound here propagates to the caller.
        respondFile(storage, filePath, ContentDisposition.Inline, workspaceId, websiteDirectory)
        return
    } catch (error: StorageException.NotFile) {
        // Not a regular file: fall back to looking for an index page below it.
    }

    var indexPath: String? = null
    var lastError: StorageException? = null
    for (candidate in websiteIndexCandidates(filePath)) {
        try {
            // Opening and closing the file only checks that it exists and is a file; index.html is
            // tried before index.htm.
            storage.openFile(candidate).close()
            indexPath = candidate
            break
        } catch (error: StorageException.NotFile) {
            lastError = error
        } catch (error: StorageException.NotFound) {
            lastError = error
        }
    }
    val resolvedIndex = indexPath ?: throw lastError ?: StorageException.NotFound()
    // The redirect happens only after an index is found, so a directory without one fails as not
    // found. Adding the slash lets the browser resolve the page's relative links inside the
    // directory.
    if (websiteDirectoryNeedsRedirect(request.uri)) {
        respondRedirect(appendTrailingSlash(request.uri))
        return
    }
    respondFile(storage, resolvedIndex, ContentDisposition.Inline, workspaceId, websiteDirectory)
}

// Website path normalisation, index and trailing-slash handling, and the search for a website's
// root directory.
private fun websitePathCandidates(path: String): List<String> {
    // Example: "/docs/a/b.html" gives ["/docs/a/b.html", "/a/b.html"]. The first segment is
    // dropped as a second try, and distinct removes a duplicate.
    val normalized = normalizeWebsiteStoragePath(path)
    if (normalized == "/") return listOf("/")

    val parts = normalized.trim('/').split('/').filter { it.isNotEmpty() }
    // Fewer than two segments, e.g. "/page", gives only the path as given; the first candidate is
    // the raw path, not the normalized one.
    if (parts.size < 2) return listOf(path)

    return listOf(path, "/" + parts.drop(1).joinToString("/")).distinct()
}

internal suspend fun resolveWebsiteRootDirectoryFromReferer(
    storage: DirectFileStorage,
    referer: String?,
    workspaceId: String,
): String? {
    // Returns null when the referer yields no path for this workspace; the path's discovery result
    // may also be null.
    val refererPath = websitePathFromReferer(referer, workspaceId) ?: return null
    return resolveWebsiteRootDirectory(storage, refererPath)
}

fun websiteIndexCandidates(path: String): List<String> {
    // Example: "/docs/" gives "/docs/index.html" and "/docs/index.htm"; "" or "/" gives the root
    // pair.
    val prefix = path.trimEnd('/').ifEmpty { "/" }
    return if (prefix == "/") {
        listOf("/index.html", "/index.htm")
    } else {
        listOf("$prefix/index.html", "$prefix/index.htm")
    }
}

fun appendTrailingSlash(uri: String): String {
    // Example: "/site/x?a=1" becomes "/site/x/?a=1", and "/site/x/" is returned unchanged. A uri
    // starting with '?' is returned as is, since there is no path character to test.
    val queryIndex = uri.indexOf('?').let { if (it < 0) uri.length else it }
    return when {
        queryIndex == 0 -> uri
        uri[queryIndex - 1] == '/' -> uri
        else -> uri.substring(0, queryIndex) + "/" + uri.substring(queryIndex)
    }
}

fun websiteDirectoryNeedsRedirect(requestPath: String): Boolean {
    // The query string is ignored, so "/x/?a=1" needs no redirect.
    val pathWithoutQuery = requestPath.substringBefore('?')
    return !pathWithoutQuery.endsWith('/')
}

suspend fun resolveWebsiteRootDirectory(
    storage: DirectFileStorage,
    path: String,
    workspaceId: String? = null,
    referer: String? = null,
): String {
    // Tries discovery from the requested path first, then from the referer page, then the plain
    // websiteRootDirectory(path) fallback, so a directory is always returned.
    val discovered = discoverWebsiteRootDirectory(storage, path)
    if (discovered != null) return discovered

    val refererPath = if (workspaceId != null) websitePathFromReferer(referer, workspaceId) else null
    // The referer is only used with a workspace id, and only when its normalized path differs from
    // the requested one, so the same discovery is not run twice.
    if (refererPath != null && normalizeWebsiteStoragePath(refererPath) != normalizeWebsiteStoragePath(path)) {
        val refererDiscovered = discoverWebsiteRootDirectory(storage, refererPath)
        if (refererDiscovered != null) return refererDiscovered
    }

    return websiteRootDirectory(path)
}

private suspend fun discoverWebsiteRootDirectory(
    storage: DirectFileStorage,
    path: String,
): String? {
    // Returns null when no entry page is found for the path. If no candidate has a matching
    // resource or a bundle directory, or there are no candidates, the result is
    // websiteRootDirectory(entryPath).
    val entryPath = findWebsiteEntryPath(storage, path) ?: return null
    val candidates = websiteRootDirectoryCandidates(entryPath)
    // If the entry HTML cannot be read, the resource list is empty, so every candidate scores zero
    // matches.
    val rootResources = readWebsiteHtml(storage, entryPath)?.let { html ->
        rootRelativeWebsitePaths(html)
    } ?: emptyList()

    // Prefer the candidate where most of the page's root-relative resources exist, then one with
    // a bundle directory, then the deepest one.
    return candidates
        .map { directory ->
            var matches = 0
            // Each candidate costs one existence check per root-relative resource. Example: with 3
            // resources, "/" matching 1 and "/app" matching 3, "/app" wins.
            for (resource in rootResources) {
                if (websiteResourceExists(storage, directory, resource)) matches++
            }
            // The triple holds the directory, its match count and whether it has a bundle
            // directory, in the order the comparator uses.
            Triple(
                directory,
                matches,
                websiteHasBundleDirectory(storage, directory),
            )
        }
        .maxWithOrNull(
            compareBy<Triple<String, Int, Boolean>> { it.second }
                .thenBy { it.third }
                .thenBy { websitePathDepth(it.first) }
        )
        ?.takeIf { (_, matches, hasBundleDirectory) -> matches > 0 || hasBundleDirectory }
        ?.first
        ?: websiteRootDirectory(entryPath)
}
