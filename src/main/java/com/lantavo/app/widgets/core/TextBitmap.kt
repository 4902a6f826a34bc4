package com.lantavo.app.widgets.core

/**
 * Describes a piece of text to be rendered as a bitmap: its content, font
 * family id, size in pixels, opacity, line height and whether it is struck through.
 */
internal class TextBitmap(
    val text: String,
    val font: Int,
    val sizePx: Float,
    val opacity: Float,
    val lineHeight: Float,
    val strike: Boolean,
)
