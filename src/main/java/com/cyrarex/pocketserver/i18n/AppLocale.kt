/*
 * Maps a browser's Accept-Language header to one of three supported locales, each pairing a short
 * code with the tag used for an HTML lang attribute.
 */
package com.cyrarex.pocketserver.i18n

enum class AppLocale(val code: String, val htmlLang: String) {
    EN("en", "en"),
    ZH("zh", "zh-CN"),
    JA("ja", "ja");

    companion object {
        fun fromAcceptLanguage(header: String?): AppLocale {
            if (header.isNullOrBlank()) return EN
            for (part in header.split(',')) {
                // Entries are taken in header order and q-weights after ';' are dropped, so
                // "fr-FR,ja;q=0.9,en;q=0.8" skips fr-fr and returns JA, even if en had a higher
                // weight.
                val language = part.substringBefore(';').trim().lowercase()
                if (language.isEmpty()) continue
                return when {
                    language.startsWith("zh") -> ZH
                    language.startsWith("ja") -> JA
                    language.startsWith("en") -> EN
                    else -> continue
                }
            }
            return EN
        }
    }
}
