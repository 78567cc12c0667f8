/*
 * Holds one dictionary lookup result; definitionText rebuilds a plain-text form of the HTML on
 * every read, with no caching.
 */
package org.renrozo.lectures.data

/** A dictionary lookup result. definitionText flattens the HTML to plain text. */
data class DictEntry(
    val term: String,
    val dictionary: String,
    val definitionHtml: String,
    val sourceUrl: String,
    val language: String,
) {
    val definitionText: String
        get() {
            // Break and list tags turn into newlines and bullets before all other tags are
            // dropped, and entities are decoded last so a decoded "<" is not stripped;
            // "<li>a</li>" becomes "• a\n".
            val s = definitionHtml
                .replace(Regex("""(?is)<br\s*/?>"""), "\n")
                .replace(Regex("""(?is)</(p|div|li)>"""), "\n")
                .replace(Regex("""(?is)<li[^>]*>"""), "• ")
                .replace(Regex("""(?is)<[^>]+>"""), "")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'")
            // Collapses runs of spaces and tabs, keeps at most one blank line, then trims.
            return s.replace(Regex("""[ \t]+"""), " ").replace(Regex("""\n{3,}"""), "\n\n").trim()
        }
}
