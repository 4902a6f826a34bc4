/*
 * Builds and restyles the pill-shaped choice chips of a sheet. sheetChip creates a one-line,
 * centred TextView with the chip background and passes its state to paintChip, which callers can
 * call again on the same view to switch selection without rebuilding it.
 */
package com.lantavo.app.widgets.core

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.lantavo.app.R

fun sheetChip(context: Context, label: String, selected: Boolean, onClick: () -> Unit): TextView =
    TextView(context).apply {
        val density = resources.displayMetrics.density
        text = label
        gravity = Gravity.CENTER
        maxLines = 1
        minHeight = (MIN_HEIGHT_DP * density).toInt()
        setPaddingRelative((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setBackgroundResource(R.drawable.widget_sheet_chip)
        paintChip(this, selected)
        isFocusable = true
        setOnClickListener { onClick() }
    }

fun paintChip(view: TextView, selected: Boolean) {
    val context = view.context
    // The chip drawable keeps its shape; only its tint changes, brand when selected and fill
    // otherwise.
    view.backgroundTintList =
        ColorStateList.valueOf(
            context.getColor(if (selected) R.color.widget_brand else R.color.widget_fill),
        )
    view.setTextColor(context.getColor(if (selected) R.color.widget_on_brand else R.color.widget_fg))
    view.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    view.isSelected = selected
}

// Minimum chip height, in dp.
private const val MIN_HEIGHT_DP = 36
