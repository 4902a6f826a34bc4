package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.min
import androidx.glance.LocalSize

import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.ProLocked
import com.lantavo.app.widgets.core.ProState
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.core.proState
import com.lantavo.app.widgets.core.widgetId
import com.lantavo.app.widgets.wigiarz.WigiArzState
import com.lantavo.app.widgets.wigiarz.components.EmptyState
import com.lantavo.app.widgets.wigiarz.components.FailedState
import com.lantavo.app.widgets.wigiarz.components.currencyNames
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.picker.CurrencyPickerActivity

/** The single-currency widget. */
class WigiArzSingleWidget : SignedInWidget() {

    override val screen = AppScreen.CURRENCIES

    override suspend fun data(context: Context): CurrencyData {
        val repository = CurrencyRepository.get(context)
        repository.load()
        return repository.data
    }

    @Composable
    override fun Content(data: CurrencyData) {
        val size = LocalSize.current
        val names = currencyNames()
        // The shorter side sizes the square states, so they fit both wide and tall widgets.
        val side = min(size.width, size.height)
        val code = WigiArzState.currentCode()
        val quote = code?.let { data.quote(it) }
        // A missing quote counts as failed only when offline or when fetching this code failed;
        // otherwise the quote is still pending and Loading is shown.
        val failed = code != null && quote == null && (data.offline || data.hasFailed(code))
        val open = CurrencyPickerActivity.open(widgetId())

        // Pro status is checked before any currency state: Free always shows the lock, and an
        // unknown status shows Loading until it resolves.
        when (proState()) {
            ProState.FREE -> ProLocked(side)
            ProState.UNKNOWN -> Loading(size.width, size.height, open)
            else -> when {
                code == null -> EmptyState(side, names, names.emptyPick, open)
                failed -> FailedState(side, names, open)
                quote == null -> Loading(size.width, size.height, open)
                else -> Price(data, quote, size.width, size.height, names, open)
            }
        }
    }
}
