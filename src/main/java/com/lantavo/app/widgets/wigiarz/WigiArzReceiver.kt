package com.lantavo.app.widgets.wigiarz

import android.content.Context

import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker

/**
 * Shared receiver shell for the Wigi Arz widgets. The periodic refresh starts with the first one of
 * a kind placed and stops once no Wigi Arz widget of either kind is left.
 */
abstract class WigiArzReceiver : TrackedWidgetReceiver() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        CurrencySyncWorker.schedule(context)
    }

    /** The last widget of this kind went; one of the other kind still keeps the refresh running. */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        CurrencySyncWorker.cancelWhenUnused(context)
    }
}
