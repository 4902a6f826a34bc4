package com.lantavo.app.push

import java.net.URI

/**
 * Keeps the notification-safe tags b, i, u, br and `font color` and drops every other tag
 * and attribute, escaping the text between them.
 */
object RichMarkup {
    /**
     * Attributes cannot contain < or >; a < that does not start a tag name stays as text and is
     * escaped.
     */
    private val TAG = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^<>]*)>")

    /** Pulls the hex color value out of a font tag's attributes. */
    private val COLOR_ATTRIBUTE = Regex("color\\s*=\\s*\"(#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{3}))\"")

    private val SCRIPT = Regex("<script\\b[\\s\\S]*?</script\\s*>", RegexOption.IGNORE_CASE)
    private val STYLE = Regex("<style\\b[\\s\\S]*?</style\\s*>", RegexOption.IGNORE_CASE)
    private val HEX_COLOR = Regex("^#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{3})$")
    private val KEPT = setOf("b", "i", "u", "font")

    fun clean(markup: String): String {
        // Script and style blocks go first, with their contents, so their text is not escaped into
        // the output.
        val source = STYLE.replace(SCRIPT.replace(markup, ""), "")
        val out = StringBuilder()
        // The stack keeps output tags properly nested and lets unclosed ones be closed at the end.
        val open = ArrayDeque<String>() // open non-br tags, innermost last
        var cursor = 0

        for (match in TAG.findAll(source)) {
            out.append(escape(source.substring(cursor, match.range.first)))
            cursor = match.range.last + 1
            val closing = match.groupValues[1] == "/"
            val name = match.groupValues[2].lowercase()

            if (name == "br") {
                // A closing </br> is dropped.
                if (!closing) out.append("<br>")
                continue
            }
            if (name !in KEPT) continue

            if (closing) {
                // A closing tag that doesn't match the innermost open tag is dropped.
                if (open.lastOrNull() == name) {
                    open.removeLast()
                    out.append("</").append(name).append(">")
                }
                continue
            }

            if (name == "font") {
                // A font tag without a quoted 3- or 6-digit hex color is dropped entirely; short
                // colors expand, e.g. #f0a to #ff00aa.
                val value = COLOR_ATTRIBUTE.find(match.groupValues[3])?.groupValues?.get(1)?.let(::sixDigits) ?: continue
                open.addLast(name)
                out.append("<font color=\"").append(value).append("\">")
            } else {
                open.addLast(name)
                out.append("<").append(name).append(">")
            }
        }

        out.append(escape(source.substring(cursor)))
        // Closes innermost first: "<b><i>x" becomes "<b><i>x</i></b>".
        while (open.isNotEmpty()) out.append("</").append(open.removeLast()).append(">")
        return out.toString()
    }

    /** The cleaned markup as plain text, with line breaks for br tags. */
    fun plain(markup: String): String {
        val flat = clean(markup)
            .replace("<br>", "\n")
            .replace(Regex("<[^>]*>"), "")
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return flat
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
    }

    fun colorOf(value: String?): Int? {
        if (value == null) return null
        val trimmed = value.trim()
        if (!HEX_COLOR.matches(trimmed)) return null
        // Alpha is forced opaque: "#f0a" gives 0xFFFF00AA.
        return 0xFF000000.toInt() or (sixDigits(trimmed).substring(1).toLong(16)).toInt()
    }

    /** The trimmed value if it is an https URL, else null. */
    fun httpsOf(value: String?): String? {
        val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            // A malformed value throws and yields null; a relative reference has no scheme and
            // yields null.
            if (URI(trimmed).scheme.equals("https", ignoreCase = true)) trimmed else null
        } catch (_: Exception) {
            null
        }
    }

    private fun sixDigits(color: String) = when (color.length) {
        4 -> "#" + color.substring(1).map { "$it$it" }.joinToString("")
        else -> color
    }

    private fun escape(text: String) = text.replace("<", "&lt;").replace(">", "&gt;")
}
