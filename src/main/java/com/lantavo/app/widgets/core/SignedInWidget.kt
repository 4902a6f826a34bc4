package com.lantavo.app.widgets.core

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

import com.lantavo.app.session.SessionStore

import kotlinx.coroutines.flow.StateFlow

/**
 * A GlanceAppWidget that renders its [Content] while a session exists,
 * and otherwise shows a sign-in prompt.
 *
 * Subclasses implement:
 *   - [data]: the StateFlow of the widget's data, obtained once per provideGlance
 *   - [Content]: composable body that receives the current [T]
 */
abstract class SignedInWidget<T> : GlanceAppWidget() {

    /** Return a StateFlow of your widget's data. */
    abstract suspend fun data(context: Context): StateFlow<T>
    @Composable
    abstract fun Content(data: T)

    override val sizeMode: SizeMode = SizeMode.Exact
    open val screen: AppScreen = AppScreen.TODAY

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Both flows are obtained once per provideGlance, outside the composition, so recomposing
        // never calls data() or SessionStore.changes() again.
        val dataFlow = data(context)
        val sessionFlow = SessionStore.changes(context)

        provideContent {
            // Collected inside the content, so a sign-in or sign-out re-renders the widget without
            // a new provideGlance.
            val session by sessionFlow.collectAsState()
            val data by dataFlow.collectAsState()

            CompositionLocalProvider(LocalAppScreen provides screen) {
                when {
                    // A null session always wins. Data is still collected but not shown.
                    session == null -> SignedOut()
                    else -> Content(data)
                }
            }
        }
    }

    @Composable
    open fun SignedOut() = SignInPrompt()
}
