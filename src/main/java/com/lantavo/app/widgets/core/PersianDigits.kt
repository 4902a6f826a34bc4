package com.lantavo.app.widgets.core

private const val PERSIAN_ZERO = 0x06F0

/** Renders [this] with ASCII digits replaced by Persian digits. */
fun String.withPersianDigits(): String = buildString(length) {
    // The offset maps '0'..'9' onto U+06F0..U+06F9 in order.
    for (ch in this@withPersianDigits) append(if (ch in '0'..'9') ch + (PERSIAN_ZERO - '0'.code) else ch)
}

fun Int.toPersian(): String = toString().withPersianDigits()
