package com.cyrarex.pocketserver.server

import android.util.Log
import com.cyrarex.pocketserver.i18n.AppLocale
import com.cyrarex.pocketserver.i18n.WebStrings
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.security.SessionTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

internal suspend fun ApplicationCall.requireAdmin(adminSessions: SessionStore, adminConfigured: Boolean): Boolean {
    if (!adminConfigured) {
        respond(
            HttpStatusCode.ServiceUnavailable,
            apiError("admin_unconfigured", "error.admin_unconfigured"),
        )
        return false
    }
    val token = adminTokens().firstNotNullOfOrNull { candidate ->
        candidate.takeIf { adminSessions.isValid(it) }
    }
    if (token != null) {
        setAdminCookie(token)
        return true
    }
    respond(HttpStatusCode.Unauthorized, apiError("unauthorized", "error.need_admin"))
    return false
}
internal fun ApplicationCall.sessionTokens(): List<String> = SessionTokens.collect(
    request.headers["X-Pocket-Session"],
    request.headers[HttpHeaders.Cookie],
)
internal fun ApplicationCall.adminTokens(): List<String> = SessionTokens.collectAdmin(
    request.headers["X-Pocket-Admin"],
    request.headers[HttpHeaders.Cookie],
)
 internal fun ApplicationCall.workspaceTokens(): List<String> = SessionTokens.collectWorkspace(
     request.headers["X-Pocket-Workspace"],
     request.headers[HttpHeaders.Cookie],
 )

 private fun ApplicationCall.inferredWorkspaceId(
     workspaceSessions: SessionStore,
     workspaceSessionIds: ConcurrentHashMap<String, String>,
 ): String = workspaceTokens().asSequence()
     .mapNotNull { token ->
         token.takeIf { workspaceSessions.isValid(it) }?.let(workspaceSessionIds::get)
     }
     .firstOrNull()
     ?: "personal"

 internal fun ApplicationCall.inferredWebsiteWorkspaceId(
     workspaceSessions: SessionStore,
     workspaceSessionIds: ConcurrentHashMap<String, String>,
 ): String = websiteWorkspaceIdFromReferer(request.headers[HttpHeaders.Referrer])
     ?: inferredWorkspaceId(workspaceSessions, workspaceSessionIds)

 fun websiteWorkspaceIdFromReferer(referer: String?): String? {
     val path = requestPathFromUrl(referer) ?: return null
     val parts = path.trim(*charArrayOf()).split(*charArrayOf()).filter(String::isNotEmpty)
     return parts.getOrNull(1)?.takeIf { parts.firstOrNull() == "site" }
 }

 fun websitePathFromReferer(referer: String?, workspaceId: String): String? {
     val path = requestPathFromUrl(referer) ?: return null
     val prefix = "/site/$workspaceId"
     if (path != prefix && !path.startsWith("$prefix/")) return null
     return path.removePrefix(prefix).ifEmpty { "/" }
 }

 fun requestPathFromUrl(url: String?): String? {
     if (url.isNullOrBlank()) return null
     val parsed = runCatching { URI(url).path }.getOrNull()
     if (!parsed.isNullOrEmpty()) return parsed
     val rawPath = rawUrlPath(url) ?: return null
     return runCatching { URI("http://localhost$rawPath").path }.getOrNull() ?: rawPath
 }

 private fun rawUrlPath(url: String): String? {
     val authority = url.indexOf("://").let { if (it < 0) 0 else it + 3 }
     val pathStart = url.indexOf('/', authority).takeIf { it >= 0 }
         ?: return if (url.indexOf("://") >= 0) "/" else null
     val queryStart = url.indexOf('?', pathStart).takeIf { it >= 0 } ?: url.length
     val fragmentStart = url.indexOf('#', pathStart).takeIf { it >= 0 } ?: url.length
     return url.substring(pathStart, minOf(queryStart, fragmentStart)).ifEmpty { "/" }
 }

 fun websiteRootDirectoryFromReferer(referer: String?, workspaceId: String): String? =
     websitePathFromReferer(referer, workspaceId)?.let(::websiteRootDirectory)

 fun scopeRootRelativeWebsitePath(rootRelativePath: String, websiteDirectory: String): String =
     if (websiteDirectory == "/") rootRelativePath else "$websiteDirectory$rootRelativePath"

 fun isPocketServerPath(path: String): Boolean =
     path == "/api" || path.startsWith("/api/") ||
         path == "/site" || path.startsWith("/site/") ||
         path == "/browse" || path.startsWith("/browse/") ||
         path == "/files" || path.startsWith("/files/") ||
         path == "/admin" || path.startsWith("/admin/") ||
         path == "" || path == "" ||
         path == "/app.js" || path == "" || path == "/styles.css" ||
         path == "/vendor/vue.global.prod.js"

 private fun ApplicationCall.isHttps(): Boolean =
     request.local.scheme.equals("https", ignoreCase = true)

 private fun ApplicationCall.setAccessCookie(token: String) {
     appendAuthCookie("pocket_access", token, 60 * 60 * 12)
 }

 internal fun ApplicationCall.setSessionCookie(token: String) {
     appendAuthCookie("pocket_session", token, 60 * 60 * 12)
 }

 internal fun ApplicationCall.clearSessionCookie() {
     appendAuthCookie("pocket_session", "", 0)
 }

 internal fun ApplicationCall.setAdminCookie(token: String) {
     appendAuthCookie("pocket_admin", token, 60 * 60 * 12)
 }

 internal fun ApplicationCall.setWorkspaceCookie(token: String) {
     appendAuthCookie("pocket_workspace", token, 60 * 60 * 12)
 }

 internal fun ApplicationCall.clearWorkspaceCookie() {
     appendAuthCookie("pocket_workspace", "", 0)
 }

 internal fun ApplicationCall.clearAdminCookie() {
     appendAuthCookie("pocket_admin", "", 0)
 }

 private suspend fun ApplicationCall.respondAuthError(
     status: HttpStatusCode,
     error: ApiError,
     workspaceId: String? = null,
 ) {
     val requestPath = request.path()
     if (
         requestPath.startsWith("/site/") ||
         requestPath.startsWith("/browse/") ||
         !isPocketServerPath(requestPath)
     ) {
         Log.w(
             "PocketServer.Http",
             "preview ${status.value} code=${error.code} workspace=${workspaceId.orEmpty()} uri=$requestPath",
         )
         response.headers.append(HttpHeaders.CacheControl, "private, no-store")
         respondText(
             authRecoveryHtml(error, workspaceId, locale()),
             ContentType.Text.Html,
             status,
         )
     } else {
         respond(status, error)
     }
 }

 private fun authRecoveryHtml(error: ApiError, workspaceId: String?, locale: AppLocale): String {
     val message = htmlEscape(error.message)
     val canRetry = error.code == "unauthorized" || error.code == "workspace_unauthorized"
     val fallback = workspaceId?.takeIf { it.isNotBlank() }
         ?.let { "/?workspace=${htmlEscape(it)}" }
         ?: "/"
     val fallbackText = htmlEscape(WebStrings.t(locale, "html.back_to_files"))
     return """
        <!DOCTYPE html>
        <html lang="${locale.htmlLang}">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width, initial-scale=1">
          <title>PocketServer</title>
        </head>
        <body>
          <p id="status">$message$fallback">$fallbackText</a></p>
          <script>
            (function () {
              var retry = ${if (canRetry) "true" else "false"};
              var admin = sessionStorage.getItem('pocket_admin') || '';
              var session = sessionStorage.getItem('pocket_session') || '';
              var workspace = sessionStorage.getItem('pocket_workspace') || '';
              var signature = admin + '|' + session + '|' + workspace;
              var retryKey = 'pocket_site_auth_retry';
              var secure = location.protocol === 'https:' ? '; Secure' : '';
              function write(name, value) {
                document.cookie = name + '=' + encodeURIComponent(value) + '; Path=/; Max-Age=43200; SameSite=Lax' + secure;
              }
              if (retry && signature !== '||' && sessionStorage.getItem(retryKey) !== signature) {
                sessionStorage.setItem(retryKey, signature);
                if (admin) write('pocket_nav_admin', admin);
                if (session) write('pocket_nav_session', session);
                if (workspace) write('pocket_nav_workspace', workspace);
                location.reload();
                return;
              }
              document.getElementById('status').textContent = '$message';
            })();
          </script>
        </body>
        </html>
    """.trimIndent()
 }
