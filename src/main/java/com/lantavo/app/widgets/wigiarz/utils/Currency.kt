/*
 * Fallback selection used by CurrencyData's default and by CurrencyCodes.parse.
 */
package com.lantavo.app.widgets.wigiarz.utils

val DEFAULT_CURRENCY_CODES = listOf("USD", "EUR")
