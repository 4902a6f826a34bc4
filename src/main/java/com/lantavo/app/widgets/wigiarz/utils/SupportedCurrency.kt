package com.lantavo.app.widgets.wigiarz.utils

/** One currency the service supports. */
data class SupportedCurrency(val key: String, val kind: CurrencyKind, val label: String)
