/*
 * Adapts website text so it can be served under a workspace's /site/ path.
 * rewriteWebsiteAssetPaths prefixes root-relative URLs. rootRelativeWebsitePaths lists the
 * root-relative paths a document mentions. injectWebsiteWorkspaceNavigation adds a fixed link back
 * to the workspace. The rewrite and the injection both return the input untouched when the
 * workspace id is blank.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.i18n.AppLocale
import com.cyrarex.pocketserver.i18n.WebStrings
import java.net.URLEncoder

/**
 * Matches only the leading slash, after a quote, backtick, parenthesis, '=', comma, colon or
 * whitespace. It skips protocol-relative '//' and '/site' or '/site/...', so already-prefixed URLs
 * are left alone.
 */
private val ROOT_RELATIVE_URL =
    Regex("(?<=[\\\"'`()=,:\\s])/(?![/\\s>])(?!site(?:/|$))")

/**
 * Same boundary rules as ROOT_RELATIVE_URL, but captures the whole path up to a quote, bracket,
 * whitespace, angle bracket or comma; at least one character must follow the slash.
 */
private val ROOT_RELATIVE_PATH =
    Regex("(?<=[\\\"'`()=,:\\s])/(?!/)(?!site(?:/|$))[^\\\"'`()\\s<>,]+")

internal fun rewriteWebsiteAssetPaths(
    content: String,
    workspaceId: String,
    websiteDirectory: String = "/",
): String {
    if (workspaceId.isBlank()) return content
    // With no slash there is nothing the regex could match, so the scan is skipped.
    if (!content.contains("/")) return content

    // Prefix root-relative URLs with the workspace site path and the website entry directory.
    val entryDir = websiteDirectory.trim('/').takeIf { it.isNotEmpty() }
    // For example, with workspace "ws1" and directory "docs", href="/css/a.css" becomes
    // href="/site/ws1/docs/css/a.css".
    val prefix =
        if (entryDir != null) "/site/$workspaceId/$entryDir/"
        else "/site/$workspaceId/"
    return content.replace(ROOT_RELATIVE_URL, prefix)
}

internal fun rootRelativeWebsitePaths(content: String): List<String> =
    ROOT_RELATIVE_PATH.findAll(content)
        .map {
            // Query and fragment are dropped, e.g. src="/img/a.png?v=2" yields "/img/a.png".
            it.value
                .substringBefore('?')
                .substringBefore('#')
                .trimEnd()
        }
        .filter { it.length > 1 }
        .distinct()
        .toList()

/**
 * The nav id doubles as the duplicate-injection marker; the CSS below repeats it literally as its
 * selector.
 */
private const val WEBSITE_WORKSPACE_NAV_ID = "pocketserver-workspace-nav"
private const val WEBSITE_WORKSPACE_NAV_STYLE_ID = "pocketserver-workspace-nav-style"

internal fun injectWebsiteWorkspaceNavigation(
    content: String,
    workspaceId: String,
    locale: AppLocale = AppLocale.EN,
): String {
    // The id check keeps repeated calls from adding a second link.
    if (workspaceId.isBlank() || content.contains("id=\"$WEBSITE_WORKSPACE_NAV_ID\"")) {
        return content
    }

    // URLEncoder turns spaces into '+'; these become %20 instead.
    val encodedWorkspace = URLEncoder.encode(workspaceId, Charsets.UTF_8.name())
        .replace("+", "%20")
    val label = WebStrings.t(locale, "nav.back_to_workspace")
    val nav = """
        <style id="$WEBSITE_WORKSPACE_NAV_STYLE_ID">
          #pocketserver-workspace-nav {
            position: fixed !important;
            right: max(16px, env(safe-area-inset-right)) !important;
            bottom: max(16px, env(safe-area-inset-bottom)) !important;
            z-index: 2147483647 !important;
            display: inline-flex !important;
            align-items: center !important;
            gap: 7px !important;
            padding: 11px 15px !important;
            border: 1px solid rgba(255, 255, 255, .34) !important;
            border-radius: 999px !important;
            color: #ffffff !important;
            background: #6d28d9 !important;
            box-shadow: 0 10px 26px rgba(76, 29, 149, .35) !important;
            font: 700 14px/1.2 -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif !important;
            text-decoration: none !important;
            transition: transform .18s ease, box-shadow .18s ease !important;
          }
          #pocketserver-workspace-nav:hover {
            background: #5b21b6 !important;
            box-shadow: 0 13px 30px rgba(76, 29, 149, .45) !important;
            transform: translateY(-2px) !important;
          }
          #pocketserver-workspace-nav:focus-visible {
            outline: 3px solid rgba(196, 181, 253, .95) !important;
            outline-offset: 3px !important;
          }
          @media (max-width: 560px) {
            #pocketserver-workspace-nav {
              right: max(10px, env(safe-area-inset-right)) !important;
              bottom: max(10px, env(safe-area-inset-bottom)) !important;
              padding: 10px 13px !important;
              font-size: 13px !important;
            }
          }
        </style>
        <a id="$WEBSITE_WORKSPACE_NAV_ID" href="/?workspace=$encodedWorkspace&amp;path=/" aria-label="$label">
          <span aria-hidden="true">⌂</span><span>$label</span>
        </a>
    """.trimIndent()

    // Case-insensitive, and allows whitespace before '>'.
    val matches = Regex("""(?i)</body\s*>""").findAll(content).toList()
    // Without a closing body tag, the nav is appended after a newline.
    if (matches.isEmpty()) return "$content\n$nav"
    // The last closing tag is used, so an earlier "</body>" inside scripts or comments is ignored.
    val insertAt = matches.last().range.first
    return content.substring(0, insertAt) + nav + content.substring(insertAt)
}
