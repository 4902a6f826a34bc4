/*
 * Recursively applies the Liana faces to a view tree, depth first, keeping bold text bold.
 */
package com.lantavo.app.widgets.core

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.lantavo.app.R

/**
 * Walks [root] and assigns Liana to every text view. Bold text gets the bold face.
 */
fun applyLiana(root: View) {
    val context = root.context
    val regular = ResourcesCompat.getFont(context, R.font.liana_medium)
    paintLiana(ResourcesCompat.getFont(context, R.font.liana_bold), regular, root)
}

private fun paintLiana(bold: Typeface?, regular: Typeface?, view: View) {
    if (view is TextView) {
        // Boldness is read from the current face, so a view already set to Liana bold stays bold
        // when walked again.
        val typeface = if (view.typeface?.isBold == true) bold else regular
        // When the chosen font is null the view keeps its current typeface.
        view.typeface = typeface ?: view.typeface
    }
    if (view is ViewGroup) {
        repeat(view.childCount) { paintLiana(bold, regular, view.getChildAt(it)) }
    }
}
