package com.lantavo.app.widgets.wigiarz.utils

/** How much a price moved, and which way. */
class PriceChange(val amount: String, val direction: PriceDirection)
