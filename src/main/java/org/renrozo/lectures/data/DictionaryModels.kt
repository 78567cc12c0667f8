/*
 * Maps a language code, ignoring case, to dictionary source keys; any unlisted language gets the
 * English set.
 */
package org.renrozo.lectures.data

/**
 * Always matches the first entry of dictSourcesFor for the same language.
 */
fun defaultDictSource(lang: String): String = when (lang.lowercase()) {
    "ru" -> "slovary"
    "de" -> "dwds"
    else -> "wiktionary"
}

fun dictSourcesFor(lang: String): List<String> = when (lang.lowercase()) {
    "ru" -> listOf("slovary", "gramota", "wiktionary")
    "de" -> listOf("dwds", "wiktionary")
    else -> listOf("wiktionary", "dictionary", "etymo")
}
