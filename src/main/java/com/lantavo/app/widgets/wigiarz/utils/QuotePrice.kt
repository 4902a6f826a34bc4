package com.lantavo.app.widgets.wigiarz.utils

/** A quote's price, laid out for its row. */
class QuotePrice(val value: String, val isDollar: Boolean)
