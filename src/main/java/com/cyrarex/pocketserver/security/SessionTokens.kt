/*
 * Collects candidate visitor, admin, workspace and access token strings from an optional header
 * value and a raw Cookie header, in order. Each public collector calls collectNamed once for each
 * cookie name and joins the lists, so repeats are removed only within one name, not across names.
 */
package com.cyrarex.pocketserver.security

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * 会话令牌收集：候选值依次来自调用方传入的请求头值与同名 Cookie，再追加导航用 Cookie，去重并保持顺序。
 * Cookie 值统一用 URLDecoder 解码，解码失败时保留原值。
 */
object SessionTokens {
    // 访客会话请求头
    const val HEADER = "X-Pocket-Session"
    // 管理员令牌请求头
    const val ADMIN_HEADER = "X-Pocket-Admin"
    // 工作区令牌请求头
    const val WORKSPACE_HEADER = "X-Pocket-Workspace"
    // 访客会话 Cookie
    const val COOKIE = "pocket_session"
    // 管理员令牌 Cookie
    const val ADMIN_COOKIE = "pocket_admin"
    // 访客门禁 Cookie
    const val ACCESS_COOKIE = "pocket_access"
    // 工作区令牌 Cookie
    const val WORKSPACE_COOKIE = "pocket_workspace"
    // 导航用访客会话 Cookie
    const val NAV_COOKIE = "pocket_nav_session"
    // 导航用管理员令牌 Cookie
    const val ADMIN_NAV_COOKIE = "pocket_nav_admin"
    // 导航用工作区令牌 Cookie
    const val WORKSPACE_NAV_COOKIE = "pocket_nav_workspace"

    /** 收集访客凭据候选（仅门禁 Cookie，不读请求头）。 */
    fun collectAccess(cookieHeader: String?): List<String> =
        collectNamed(ACCESS_COOKIE, null, cookieHeader)

    /**
     * Order is header value, then pocket_session values, then pocket_nav_session values; e.g.
     * header "a" with cookies "pocket_session=a; pocket_nav_session=a" yields [a, a].
     */
    fun collect(headerValue: String?, cookieHeader: String?): List<String> =
        collectNamed(COOKIE, headerValue, cookieHeader) + collectNamed(NAV_COOKIE, null, cookieHeader)

    fun collectAdmin(headerValue: String?, cookieHeader: String?): List<String> =
        collectNamed(ADMIN_COOKIE, headerValue, cookieHeader) + collectNamed(ADMIN_NAV_COOKIE, null, cookieHeader)

    fun collectWorkspace(headerValue: String?, cookieHeader: String?): List<String> =
        collectNamed(WORKSPACE_COOKIE, headerValue, cookieHeader) + collectNamed(WORKSPACE_NAV_COOKIE, null, cookieHeader)

    private fun collectNamed(
        cookieName: String,
        headerValue: String?,
        cookieHeader: String?
    ): List<String> {
        // LinkedHashSet keeps first-seen order and drops repeats within this single cookie name.
        val ordered = LinkedHashSet<String>()
        headerValue?.trim()?.takeIf { it.isNotEmpty() }?.let { ordered.add(it) }
        // Every semicolon-separated pair is checked, so several cookies with the same name all
        // count; a null header adds nothing.
        cookieHeader?.split(';')?.forEach { pair ->
            val trimmed = pair.trim()
            val eq = trimmed.indexOf('=')
            // Skips segments with no '=' or an empty name (eq 0), such as an empty trailing
            // segment.
            if (eq <= 0) return@forEach
            // The name match ignores case, and everything after the first '=' is the value.
            if (trimmed.substring(0, eq).trim().equals(cookieName, ignoreCase = true)) {
                // Quotes are stripped before decoding, and URLDecoder turns '+' into a space, e.g.
                // "a+b" becomes "a b".
                val decoded = decode(trimmed.substring(eq + 1).trim().trim('"'))
                if (decoded.isNotEmpty()) ordered.add(decoded)
            }
        }
        return ordered.toList()
    }

    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }
            .getOrDefault(value)
}
