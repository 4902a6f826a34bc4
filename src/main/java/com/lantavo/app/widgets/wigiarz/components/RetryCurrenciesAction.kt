/*
 * A Glance action callback that, whenever it fires, asks CurrencySyncWorker to sync right away,
 * ignoring the widget id and parameters.
 */
package com.lantavo.app.widgets.wigiarz.components

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker

class RetryCurrenciesAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        CurrencySyncWorker.syncNow(context)
    }
}
