/*
 * Places the visible children in rows with a fixed gap between them, starting a new row when the
 * next child would pass the width inside the padding. onMeasure and onLayout use the same wrap
 * test, so the rows they measure are the rows they lay out.
 */
package com.lantavo.app.widgets.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out from start to end and lets them wrap onto a new line,
 * mirrored for right-to-left layouts.
 */
internal class ChipFlow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /**
     * GAP_DP in pixels, used both between chips in a row and between rows.
     */
    private val gap = (GAP_DP * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var lineWidth = 0
        var lineHeight = 0
        var width = 0
        var height = 0
        for (view in visibleChildren) {
            measureChild(view, widthMeasureSpec, heightMeasureSpec)
            val childWidth = view.measuredWidth + if (lineWidth > 0) gap else 0
            // With 100px available, a gap of 6 and three 40px chips, the line grows to 40, then
            // 86, then would reach 132, so the third wraps. A single child wider than the line
            // never wraps.
            if (lineWidth > 0 && lineWidth + childWidth > available) {
                height += lineHeight + gap
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += if (lineWidth > 0) childWidth else view.measuredWidth
            lineHeight = maxOf(lineHeight, view.measuredHeight)
            width = maxOf(width, lineWidth)
        }
        // Height is the finished rows with their gaps plus the last row; with no visible children
        // only the padding remains.
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + lineHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val total = right - left
        val available = total - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var x = 0
        var y = paddingTop
        var lineHeight = 0
        for (view in visibleChildren) {
            // x already includes the trailing gap, so this matches the measure test.
            if (x > 0 && x + view.measuredWidth > available) {
                y += lineHeight + gap
                x = 0
                lineHeight = 0
            }
            // In right-to-left layouts x counts from the right padding edge.
            val start = if (rtl) total - paddingRight - x - view.measuredWidth else paddingLeft + x
            view.layout(start, y, start + view.measuredWidth, y + view.measuredHeight)
            x += view.measuredWidth + gap
            lineHeight = maxOf(lineHeight, view.measuredHeight)
        }
    }

    private val visibleChildren: List<View> get() = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    private companion object {
        const val GAP_DP = 6
    }
}
