package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.storage.DirectFileStorage

// Website path normalisation, index and trailing-slash handling, and the search for a website's
// root directory.
private fun websitePathCandidates(path: String): List<String> {
    val normalized = normalizeWebsiteStoragePath(path)
    if (normalized == "/") return listOf("/")

    val parts = normalized.trim('/').split('/').filter { it.isNotEmpty() }
    if (parts.size < 2) return listOf(path)

    return listOf(path, "/" + parts.drop(1).joinToString("/")).distinct()
}

internal suspend fun resolveWebsiteRootDirectoryFromReferer(
    storage: DirectFileStorage,
    referer: String,
    workspaceId: String,
): String? {
    val refererPath = websitePathFromReferer(referer, workspaceId) ?: return null
    return resolveWebsiteRootDirectory(storage, refererPath)
}

fun websiteIndexCandidates(path: String): List<String> {
    val prefix = path.trimEnd('/').ifEmpty { "/" }
    return if (prefix == "/") {
        listOf("/index.html", "/index.htm")
    } else {
        listOf("$prefix/index.html", "$prefix/index.htm")
    }
}

fun normalizeWebsiteStoragePath(path: String): String {
    return path.trimEnd('/').ifEmpty { "/" }
}

fun appendTrailingSlash(uri: String): String {
    val queryIndex = uri.indexOf('?').let { if (it < 0) uri.length else it }
    return when {
        queryIndex == 0 -> uri
        uri[queryIndex - 1] == '/' -> uri
        else -> uri.substring(0, queryIndex) + "/" + uri.substring(queryIndex)
    }
}

fun websiteDirectoryNeedsRedirect(requestPath: String): Boolean {
    val pathWithoutQuery = requestPath.substringBefore('?')
    return !pathWithoutQuery.endsWith('/')
}

suspend fun resolveWebsiteRootDirectory(
    storage: DirectFileStorage,
    path: String,
    workspaceId: String? = null,
    referer: String? = null,
): String {
    val discovered = discoverWebsiteRootDirectory(storage, path)
    if (discovered != null) return discovered

    val refererPath = if (workspaceId != null) websitePathFromReferer(referer, workspaceId) else null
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
    val entryPath = findWebsiteEntryPath(storage, path) ?: return null
    val candidates = websiteRootDirectoryCandidates(entryPath)
    val rootResources = readWebsiteHtml(storage, entryPath)?.let { html ->
        rootRelativeWebsitePaths(html)
    } ?: emptyList()

    // Prefer the candidate where most of the page's root-relative resources exist, then one with
    // a bundle directory, then the deepest one.
    return candidates
        .map { directory ->
            var matches = 0
            for (resource in rootResources) {
                if (websiteResourceExists(storage, directory, resource)) matches++
            }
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
