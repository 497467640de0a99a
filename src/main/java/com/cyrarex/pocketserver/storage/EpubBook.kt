/*
 * A book title, an optional author and its chapters in list order.
 */
package com.cyrarex.pocketserver.storage

data class EpubBook(val title: String, val author: String?, val chapters: List<EpubChapter>)
