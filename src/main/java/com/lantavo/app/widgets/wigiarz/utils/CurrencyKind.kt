/*
 * Maps each kind to its string value; of returns null for null or unknown strings.
 */
package com.lantavo.app.widgets.wigiarz.utils

enum class CurrencyKind(val value: String) {
    CURRENCY("currency"),
    COIN("coin"),
    CRYPTO("crypto");

    companion object {
        fun of(value: String?): CurrencyKind? = entries.firstOrNull { it.value == value }
    }
}
