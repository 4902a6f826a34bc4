/*
 * Pairs a quote with its fetchedAt value, which CurrencyCache persists alongside it.
 */
package com.lantavo.app.widgets.wigiarz.utils

data class CachedQuote(
    val quote: CurrencyQuote,
    val fetchedAt: Long
)
