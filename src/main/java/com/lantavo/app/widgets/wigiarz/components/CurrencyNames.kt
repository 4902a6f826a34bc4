/*
 * Loads every widget label from the given Resources once, when the object is built, so an instance
 * keeps the wording of the configuration current at that moment. The composable helper builds one
 * from the Glance context, and the formatted labels put the caller's time string into a resource
 * format.
 */
package com.lantavo.app.widgets.wigiarz.components

import android.content.res.Resources

import com.lantavo.app.R
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/** The labels used by the widget, loaded from string resources. */
class CurrencyNames(private val resources: Resources) {
    val title = resources.getString(R.string.wigiarz_title)

    val emptyTitle = resources.getString(R.string.wigiarz_empty_title)
    val emptyBody = resources.getString(R.string.wigiarz_empty_body)
    val emptyPick = resources.getString(R.string.wigiarz_empty_pick)

    val failedTitle = resources.getString(R.string.wigiarz_failed_title)
    val failedBody = resources.getString(R.string.wigiarz_failed_body)
    val retry = resources.getString(R.string.wigiarz_retry)

    /**
     * The time string fills the format argument of the resource exactly as passed. No date
     * formatting happens here.
     */
    fun updated(time: String) = resources.getString(R.string.wigiarz_updated, time)

    fun lastPrice(time: String) = resources.getString(R.string.wigiarz_last_price, time)

    /**
     * True picks the dollar unit label and false picks the toman label.
     */
    fun unit(isDollar: Boolean) =
        resources.getString(if (isDollar) R.string.wigiarz_unit_dollar else R.string.wigiarz_unit_toman)
}

/** Reads the currency names from the current context's resources. */
@Composable
internal fun currencyNames(): CurrencyNames {
    // A new instance is built on every call, with no remember, so all labels are read from
    // resources again each time.
    val resources = LocalContext.current.resources
    return CurrencyNames(resources)
}
