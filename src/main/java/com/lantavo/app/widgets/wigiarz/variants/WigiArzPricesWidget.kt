package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.LocalSize
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.wigiarz.components.EmptyState
import com.lantavo.app.widgets.wigiarz.components.FailedState
import com.lantavo.app.widgets.wigiarz.components.currencyNames
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository

/** Per-currency prices. */
class WigiArzPricesWidget : SignedInWidget() {
    override val screen = AppScreen.CURRENCIES
    /**
     * Loads before reading data.
     */
    override suspend fun data(context: Context) = CurrencyRepository.get(context).run { load(); data }
    @Composable
    override fun Content(data: CurrencyData) {
        val s = LocalSize.current
        val n = currencyNames()
        // Drops only codes that failed with no quote, so codes still loading or already quoted
        // stay listed.
        val codes = data.codes.filter { !(data.quote(it) == null && data.hasFailed(it)) }
        val any = codes.any { data.quote(it) != null }
        // Empty and failure states fit the smaller widget side.
        val failedSize = minOf(s.width, s.height)
        when {
            data.codes.isEmpty() -> EmptyState(failedSize, n, n.emptyBody)
            // With nothing quoted while offline, loading cannot finish, so this shows failure
            // instead of spinning.
            codes.isEmpty() || (!any && data.offline) -> FailedState(failedSize, n)
            !any -> Loading(s.width, s.height, n)
            else -> Prices(data, codes, s.width, s.height, n)
        }
    }
}
