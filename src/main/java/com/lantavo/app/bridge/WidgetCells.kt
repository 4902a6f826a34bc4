package com.lantavo.app.bridge

import android.appwidget.AppWidgetProviderInfo
import android.content.res.Resources
import android.os.Build

/**
 * The grid footprint a widget wants, in launcher cells.
 */
data class WidgetCells(val columns: Int, val rows: Int) {

    companion object {
        /** Standard launcher cell pitch and the margin added before the divide. */
        private const val CELL_DP = 70
        private const val CELL_MARGIN_DP = 30

        /** Reads the provider's own sizing fields. */
        fun of(info: AppWidgetProviderInfo): WidgetCells {
            // API 31 reports the grid directly; older versions only give a pixel minimum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                info.targetCellWidth > 0 && info.targetCellHeight > 0
            ) {
                // Used only when both target counts are positive; otherwise the pixel minimums
                // decide.
                return WidgetCells(info.targetCellWidth, info.targetCellHeight)
            }

            // Converts the provider's pixel minimums to dp, truncating toward zero.
            val densityDp = Resources.getSystem().displayMetrics.density
            return fromMinimum(
                minWidthDp = (info.minWidth / densityDp).toInt(),
                minHeightDp = (info.minHeight / densityDp).toInt(),
            )
        }

        /** Estimates the cell count from minimum sizes in dp, at least one cell each way. */
        fun fromMinimum(minWidthDp: Int, minHeightDp: Int): WidgetCells =
            WidgetCells(cellsFor(minWidthDp), cellsFor(minHeightDp))

        /**
         * For example, 110 dp gives (110 + 30) / 70 = 2 cells. 0 dp gives 30 / 70 = 0, which is
         * raised to 1.
         */
        private fun cellsFor(minDp: Int): Int = ((minDp + CELL_MARGIN_DP) / CELL_DP).coerceAtLeast(1)
    }
}
