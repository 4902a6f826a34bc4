/*
 * Filters by optional kind and a trimmed, case-insensitive substring of label or key; a null kind
 * or blank query matches everything.
 */
package com.lantavo.app.widgets.wigiarz.utils

fun List<SupportedCurrency>.filterSupported(kind: CurrencyKind?, query: String): List<SupportedCurrency> {
    val needle = query.trim().lowercase()
    return filter { entry ->
        (kind == null || entry.kind == kind) &&
                (needle.isEmpty() || entry.label.lowercase().contains(needle) || entry.key.lowercase().contains(needle))
    }
}
