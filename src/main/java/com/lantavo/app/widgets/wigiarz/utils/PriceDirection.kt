package com.lantavo.app.widgets.wigiarz.utils

/** The direction a price moved. */
enum class PriceDirection { UP, DOWN, FLAT }
