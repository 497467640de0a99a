package com.cyrarex.pocketserver.server

import android.content.Context
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.i18n.AppLocale
import com.cyrarex.pocketserver.i18n.WebStrings
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.security.SessionTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.concurrent.ConcurrentHashMap

fun configureRoutes(
    caEnabled: Boolean,
    caBytes: ByteArray?,
    context: Context,
    digest: PinDigest,
    pinMinLength: Int?,
    pinMaxLength: Int?,
    pinSet: Boolean,
    adminEnabled: Boolean,
    pinAuthEnabled: Boolean,
    limiter: LoginRateLimiter,
    adminDigest: PinDigest?,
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
    routing.route("/api") {
        get("/health") { healthHandler(context, digest, pinMinLength, caEnabled, pinMaxLength, pinSet, adminEnabled) }
        post("/auth/login") { loginHandler(pinAuthEnabled, limiter, adminDigest, onIpLocked, sessions) }
        post("/auth/logout") {
            logoutHandler(sessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled)
        }
        get("/auth/session") { sessionHandler(sessions, pinAuthEnabled) }
        post("/admin/login") {
            adminLoginHandler(digest, limiter, onIpLocked, adminSessions)
        }
        post("/admin/logout") { adminLogoutHandler(adminSessions, digest) }
        get("/admin/session") { adminSessionHandler(adminSessions, digest) }
        get("/admin/security") {
            adminSecurityHandler(adminSessions, digest, adminEnabled, allowedAddresses, limiter)
        }
        get("/workspaces") {
            workspacesHandler(sessions, adminSessions, pinAuthEnabled, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        post("/workspaces/{id}/login") {
            workspaceLoginHandler(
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
            adminWorkspacesHandler(adminSessions, digest, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        post("/admin/workspaces") {
            createWorkspaceHandler(adminSessions, digest, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        patch("/admin/workspaces/{id}") {
            updateWorkspaceHandler(adminSessions, digest, registry, configStore, workspaceSessions, workspaceSessionTokenIndex)
        }
        delete("/admin/workspaces/{id}") {
            deleteWorkspaceHandler(adminSessions, digest, registry, configStore, workspaceSessions, workspaceSessionTokenIndex)
        }
        post("/admin/upload") {
            uploadHandler(adminSessions, digest, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        get("/admin/files/text") {
            adminTextReadHandler(adminSessions, digest, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        put("/admin/files/text") {
            adminTextWriteHandler(adminSessions, digest, registry, configStore, workspaceSessionTokenIndex, workspaceSessions)
        }
        get("/files") {
            filesHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks") {
            ebooksHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks/chapter") {
            ebookChapterHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/ebooks/resource") {
            ebookResourceHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/reading-progress") {
            readingProgressGetHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        put("/reading-progress") {
            readingProgressPutHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/files/thumb") {
            thumbHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/files/summary") {
            summaryHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/files/download") {
            downloadHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        get("/files/view") {
            viewHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
        }
        post("/debug/log") { debugLogHandler() }
    }
    routing.get("/browse/{path...}") {
        browseHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
    }
    routing.get("/site/{workspace}") {
        siteHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
    }
    routing.get("/site/{workspace}/{path...}") {
        siteFileHandler(registry, sessions, adminSessions, workspaceSessions, workspaceSessionTokenIndex, pinAuthEnabled, configStore)
    }
    if (caEnabled) {
        // Throws IllegalArgumentException while routes are being set up if the CA is enabled but
        // no certificate bytes were given. The server then fails at startup instead of serving an
        // empty certificate later.
        val caCertificate = requireNotNull(caBytes)
        routing.get("/ca.crt") { caCertHandler(caCertificate) }
        routing.get("/ca.cer") { caCerHandler(caCertificate) }
    }
    routing.get("/") { rootHandler(assets) }
    routing.get("/admin") { adminPageHandler(assets) }
    routing.get("/app.js") { appScriptHandler(assets) }
    routing.get("/i18n.js") { i18nScriptHandler(assets) }
    routing.get("/styles.css") { stylesHandler(assets) }
    routing.get("/vendor/vue.global.prod.js") { vueHandler(assets) }
    // Tailcard fallback. Ktor ranks constant path segments above a tailcard, so the fixed paths
    // registered above still win, and this handler only gets requests none of them match.
    routing.get("/{path...}") {
        staticHandler(workspaceSessions, workspaceSessionTokenIndex, registry, sessions, adminSessions, pinAuthEnabled, configStore)
    }
}

private fun isAccessEntryPath(path: String): Boolean = path == "/" || path == "/admin"

private suspend fun ApplicationCall.respondAccessTokenRequired() {
    // Marks the 401 page as private and not storable, so a cache never replays it after a new
    // token is issued.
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

private fun ApplicationCall.accessTokens(): List<String> =
    SessionTokens.collectAccess(request.headers[HttpHeaders.Cookie])

/** Normalized remote address of this client, or "unknown" when the remote host is blank. */
fun ApplicationCall.clientAddress(): String {
    // Falls back to the trimmed raw host when normalize returns null. All clients with a blank
    // host share the single value "unknown".
    return IpAddressAccess.normalize(request.local.remoteHost)
        ?: request.local.remoteHost.trim().ifEmpty { "unknown" }
}

/**
 * The locale is derived again on every call from Accept-Language. No per-client choice is stored,
 * so each response follows the header of its own request.
 */
private fun ApplicationCall.locale(): AppLocale =
    AppLocale.fromAcceptLanguage(request.headers[HttpHeaders.AcceptLanguage])

fun ApplicationCall.t(key: String, vararg args: Any): String =
    WebStrings.t(locale(), key, *args)

fun ApplicationCall.apiError(code: String, key: String, vararg args: Any): ApiError =
    ApiError(code, t(key, *args))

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
            3,
        )
    }

fun notifyIfNewlyLocked(
    client: String,
    failure: LoginRateLimiter.FailureResult,
    onIpLocked: (client: String, lockedCount: Int) -> Unit,
) {
    // This fires only on the transition into the locked state, so the callback runs once per lock
    // and not on every later rejected attempt.
    if (failure.newlyLocked) {
        // A throwing callback is swallowed so that it cannot replace the login failure response
        // already being built.
        runCatching { onIpLocked(client, failure.lockedClientCount) }
    }
}

suspend fun ApplicationCall.requireGlobalSession(
    sessions: SessionStore,
    adminSessions: SessionStore,
    pinAuthEnabled: Boolean,
): Boolean {
    // A request may carry several session cookies. The first one the store accepts is used, and
    // the rest are ignored.
    val globalToken = sessionTokens().firstOrNull { sessions.isValid(it) }
    val adminToken = adminTokens().firstOrNull { adminSessions.isValid(it) }
    // With PIN auth disabled, every request passes, even one with no tokens. Otherwise a valid
    // global token or a valid admin token is enough on its own.
    if (!pinAuthEnabled || globalToken != null || adminToken != null) {
        // Only tokens that passed validation are written back as cookies. An unauthenticated
        // request on an open server gets no cookie.
        globalToken?.let { setSessionCookie(it) }
        adminToken?.let { setAdminCookie(it) }
        return true
    }
    // The caller must stop handling the request when this returns false, because the 401 has
    // already been sent.
    respond(HttpStatusCode.Unauthorized, apiError("unauthorized", "error.need_pin"))
    return false
}
