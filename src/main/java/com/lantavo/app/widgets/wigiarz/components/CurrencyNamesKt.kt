@file:JvmName("CurrencyNamesKt")

package com.lantavo.app.widgets.wigiarz.components

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/** Reads the currency names from the current context's resources. */
@Composable
internal fun currencyNames(): CurrencyNames {
    // Built anew on each call, so labels follow the current context's resources.
    val resources = LocalContext.current.resources
    return CurrencyNames(resources)
}
