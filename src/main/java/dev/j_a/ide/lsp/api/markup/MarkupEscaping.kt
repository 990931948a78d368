/*
 * Escapes text so that it can be placed in HTML.
 */
package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    /** Escapes the characters that HTML treats as markup. */
    @JvmStatic
    fun escapeForHtml(text: String): String = buildString {
        // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, and every other character is
        // copied unchanged.
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
