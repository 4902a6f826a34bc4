package com.lantavo.app.widgets.wigiarz.utils

/** One currency quote in a market snapshot. */
data class CurrencyQuote(
    val code: String,
    val name: String,
    val icon: String?,
    val price: Double?,
    val rialPrice: Double?,
    val changePercentage: Double,
    val useDollar: Boolean,
    val period: String,
)
