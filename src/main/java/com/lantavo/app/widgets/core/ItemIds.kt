package com.lantavo.app.widgets.core

/**
 * Glance item ids are (effectively) Longs, but widget item ids are strings.
 * This derives a stable, non-negative Long from the string with an FNV-1a
 * hash, so the same string always maps to the same id.
 */
fun stableItemId(id: String): Long {
    var hash = FNV_OFFSET
    for (char in id) hash = (hash xor char.code.toLong()) * FNV_PRIME
    // Clearing the sign bit keeps ids non-negative. The multiply wraps on overflow.
    return hash and Long.MAX_VALUE
}

private const val FNV_OFFSET = -0x340D631B7BDDDCDBL
private const val FNV_PRIME = 0x100000001B3L
