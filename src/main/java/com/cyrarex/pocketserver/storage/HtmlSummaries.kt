/*
 * Extracts a title, a description and a plain-text excerpt from raw HTML. `parse` decodes the
 * bytes as UTF-8, looks for a charset declaration in that text and decodes again with that charset
 * if it differs. `parseHtml` then turns every meta tag into an attribute map. It prefers `og:` and
 * then `twitter:` values over the title element or a description meta, and builds the excerpt by
 * stripping script-like blocks and tags. Every value passes through `clean`, which decodes
 * entities, collapses whitespace and truncates to a per-field limit, returning null when nothing
 * remains.
 */
package com.cyrarex.pocketserver.storage

import java.nio.charset.Charset

internal object HtmlSummaries {
    /**
     * Limits count characters after entity decoding and whitespace collapsing, not raw HTML
     * length.
     */
    private const val MAX_TITLE = 120
    private const val MAX_DESCRIPTION = 220
    private const val MAX_EXCERPT = 1_600
    /**
     * The lazy group stops at the first closing tag, so only the first title element is used;
     * `DOT_MATCHES_ALL` lets it span lines.
     */
    private val TITLE = Regex("<title\\b[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val META = Regex("<meta\\b([^>]+)>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Matches only name=value pairs in double-quoted, single-quoted or bare form; attributes
     * written without "=" produce no entry.
     */
    private val ATTR = Regex("([^\\s=]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))", RegexOption.IGNORE_CASE)
    /**
     * Searched over the whole decoded text, not just meta tags, so the first "charset=" anywhere
     * in the document decides.
     */
    private val CHARSET = Regex("charset\\s*=\\s*[\"']?([a-zA-Z0-9._-]+)", RegexOption.IGNORE_CASE)
    /**
     * The backreference closes each block with the same tag name, so a nested element of that name
     * ends the block at its own closing tag.
     */
    private val SCRIPT_OR_STYLE = Regex("<(script|style|noscript|svg)\\b[^>]*>.*?</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val TAGS = Regex("<[^>]+>")

    fun parse(bytes: ByteArray): HtmlSummary {
        // An empty body gives null title and description, and the excerpt falls back to its null
        // default.
        if (bytes.isEmpty()) return HtmlSummary(null, null)
        // The first pass is always UTF-8, which is enough to read an ASCII charset declaration
        // whatever the real encoding.
        val utf8 = bytes.decodeToString()
        val charset = sniffCharset(utf8)
        val html = if (charset == Charsets.UTF_8) utf8 else String(bytes, charset)
        return parseHtml(html)
    }

    fun parseHtml(html: String): HtmlSummary {
        val metas = META.findAll(html).map { metaAttrs(it.groupValues[1]) }.toList()
        val title = metaValue(metas, "og:title")
            ?: metaValue(metas, "twitter:title")
            ?: TITLE.find(html)?.groupValues?.get(1)
        val description = metaValue(metas, "og:description")
            ?: metaValue(metas, "twitter:description")
            ?: namedMeta(metas, "description")
        return HtmlSummary(clean(title, MAX_TITLE), clean(description, MAX_DESCRIPTION), excerpt(html))
    }

    /**
     * `Charset.forName` throws on an unknown or malformed name such as "charset=foo";
     * `runCatching` turns that, like no match, into the UTF-8 fallback.
     */
    private fun sniffCharset(probe: String): Charset =
        runCatching {
            CHARSET.find(probe)?.groupValues?.get(1)?.let(Charset::forName)
        }.getOrNull() ?: Charsets.UTF_8

    private fun metaAttrs(raw: String): Map<String, String> {
        // `associate` keeps the last occurrence when an attribute name repeats in one tag.
        return ATTR.findAll(raw).associate { match ->
            val key = match.groupValues[1].lowercase()
            // Value is whichever of the double-quoted, single-quoted or bare forms matched
            val value = (2..4).firstNotNullOfOrNull { index -> match.groupValues[index].takeIf { it.isNotEmpty() } }.orEmpty()
            // An empty quoted value and one matching no group both become "".
            key to value
        }
    }

    /**
     * Walks the metas in document order, comparing `property`, else `name`, else `itemprop`,
     * case-insensitively. A match without `content` yields null, so the search continues to later
     * tags.
     */
    private fun metaValue(metas: List<Map<String, String>>, key: String): String? {
        val needle = key.lowercase()
        return metas.firstNotNullOfOrNull { attrs ->
            val match = attrs["property"] ?: attrs["name"] ?: attrs["itemprop"] ?: ""
            if (match.lowercase() == needle) attrs["content"] else null
        }
    }

    /**
     * Delegates to `metaValue`, so a `property` or `itemprop` of "description" also matches.
     */
    private fun namedMeta(metas: List<Map<String, String>>, name: String): String? =
        metaValue(metas, name)

    /**
     * Runs over the whole document, head included, so title text can appear in the excerpt.
     * Entities are decoded only after tags are removed, so "&lt;b&gt;" survives as text.
     */
    private fun excerpt(html: String): String? =
        clean(html.replace(SCRIPT_OR_STYLE, " ").replace(TAGS, " "), MAX_EXCERPT)

    /**
     * Entities are decoded before truncation, so max counts decoded characters; "&nbsp;" alone
     * ends up empty and yields null.
     */
    private fun clean(value: String?, max: Int): String? =
        value?.takeIf { it.isNotBlank() }?.decodeEntities()?.replace(Regex("\\s+"), " ")?.trim()
            ?.take(max)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Copies text between ampersands and decodes each "&name;". An ampersand with no semicolon
     * within 9 characters is copied as-is. Decoded output is never rescanned, so "&amp;lt;"
     * becomes "&lt;", not "<".
     */
    private fun String.decodeEntities(): String {
        val output = StringBuilder(length)
        var index = 0
        while (index < length) {
            val amp = indexOf('&', index)
            if (amp < 0) {
                output.append(this, index, length)
                break
            }
            output.append(this, index, amp)
            index = amp + 1
            // `index..index+9` allows entity names of zero to nine characters; "&;" gives an empty
            // name, which stays literal.
            val semicolon = indexOf(';', index).takeIf { it in index..(index + 9) }
            if (semicolon == null) {
                output.append('&')
                continue
            }
            val entity = substring(index, semicolon)
            output.append(decodeEntity(entity) ?: "&$entity;")
            index = semicolon + 1
        }
        return output.toString()
    }

    /**
     * Names match case-insensitively, so "&AMP;" decodes. Numeric forms: "#65" and "#x41" both
     * give "A". Zero, out-of-range or non-numeric references return null and are kept verbatim.
     */
    private fun decodeEntity(entity: String): String? = when (entity.lowercase()) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> " "
        else -> when {
            entity.startsWith("#x") || entity.startsWith("#X") -> entity.substring(2)
                .toIntOrNull(16)
                ?.takeIf { it in 1..0x10FFFF }
                ?.let(Character::toChars)
                ?.concatToString()
            entity.startsWith("#") -> entity.substring(1).toIntOrNull()
                ?.takeIf { it in 1..0x10FFFF }
                ?.let(Character::toChars)
                ?.concatToString()
            else -> null
        }
    }
}
