package com.lantavo.app.widgets.habits.utils

/** Hex color parsing and color helpers. */
internal object HabitColor {
    /** "#abc" or "#aabbcc", the "#" optional; group 1 holds the digits. */
    private val HEX = Regex("#?([0-9a-fA-F]{3}|[0-9a-fA-F]{6})")

    fun parse(text: String?): Int? {
        val match = HEX.matchEntire(text?.trim().orEmpty()) ?: return null
        var hex = match.groupValues[1]
        // Expand the short form: "abc" -> "aabbcc"
        if (hex.length == 3) hex = hex.map { "$it$it" }.joinToString("")
        // Alpha is always forced to opaque, so "abc" yields 0xFFAABBCC.
        return 0xFF000000.toInt() or hex.toInt(16)
    }

    /**
     * The alpha byte is dropped, so 0x80FF0000 gives "#ff0000".
     */
    fun hex(color: Int): String = "#%06x".format(color and 0xFFFFFF)

    fun withAlpha(color: Int, alpha: Float): Int {
        // Alpha 0.5 gives 127, because toInt truncates.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /** Weighted luminance above 0.6 reads as a light color. */
    fun isLight(color: Int): Boolean {
        val r = (color ushr 16) and 0xFF
        val g = (color ushr 8) and 0xFF
        val b = color and 0xFF
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255 > 0.6
    }
}
