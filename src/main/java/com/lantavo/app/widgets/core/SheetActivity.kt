/*
 * Base for activities shown as a bottom sheet over a dimmed scrim: a subclass calls showSheet with
 * its layout and view ids, which fades the scrim in and slides the sheet up, and a tap on the
 * scrim closes the activity. line switches the shared picker status, error and retry views, row
 * builds one radio-styled choice in the Liana face, and the session helpers check sign-in or hand
 * off to MainActivity. Coroutines launched in scope run on the main thread and are cancelled in
 * onDestroy.
 */
package com.lantavo.app.widgets.core

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import com.lantavo.app.MainActivity
import com.lantavo.app.R
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.Widgets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class SheetActivity : Activity() {
    protected val scope: CoroutineScope = MainScope()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    protected fun showSheet(layout: Int, sheet: Int, scrim: Int) {
        setContentView(layout)
        val backdrop = findViewById<View>(scrim)
        backdrop.setOnClickListener { finish() }
        slideIn(findViewById(sheet), backdrop)
    }

    /** A status line (loading, empty, no match or the hint) or, when [failed], the error line with its retry. */
    protected fun line(text: String, failed: Boolean) {
        val status = findViewById<TextView>(R.id.picker_status)
        val error = findViewById<TextView>(R.id.picker_error)
        (if (failed) error else status).text = text
        status.visibility = if (failed) View.GONE else View.VISIBLE
        error.visibility = if (failed) View.VISIBLE else View.GONE
        // The retry button copies the error line's visibility, so it shows only when failed is
        // true.
        findViewById<View>(R.id.picker_retry).visibility = error.visibility
    }

    /** A choice of the sheet; the widget's current one is marked by a filled radio on a highlighted row. */
    protected fun row(text: String, selected: Boolean, onClick: () -> Unit) = TextView(this).apply {
        // 12 dp converted to pixels; on a density of 2.0 this is 24 px, used for all four paddings
        // and the gap before the radio icon.
        val pad = (12 * resources.displayMetrics.density).toInt()
        this.text = text
        setPaddingRelative(pad, pad, pad, pad)
        compoundDrawablePadding = pad
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setTextColor(getColor(R.color.widget_fg_strong))
        setCompoundDrawablesRelativeWithIntrinsicBounds(if (selected) R.drawable.widget_radio_on else R.drawable.widget_radio_off, 0, 0, 0)
        if (selected) setBackgroundResource(R.drawable.widget_row_selected)
        setOnClickListener { onClick() }
        applyLiana(this)
    }

    protected fun isSignedIn(): Boolean = SessionStore.current(this) != null

    /** Asks the user to sign in again, refreshes the widgets and opens the app. */
    protected fun signInAgain() {
        Toast.makeText(applicationContext, R.string.widget_sign_in_again, Toast.LENGTH_SHORT).show()
        Widgets.onSessionChanged(this)
        openApp()
    }

    protected fun openApp() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun slideIn(sheet: View, backdrop: View) {
        backdrop.alpha = 0f
        // The sheet stays invisible until the posted block runs, because its height is still 0
        // before layout and it would otherwise flash at its final position before sliding up from
        // its own height.
        sheet.alpha = 0f
        backdrop.animate().alpha(1f).setDuration(ENTER_MS).start()
        sheet.post {
            sheet.translationY = sheet.height.toFloat()
            sheet.alpha = 1f
            sheet.animate()
                .translationY(0f)
                .setDuration(ENTER_MS)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private companion object {
        const val ENTER_MS = 220L
    }
}
