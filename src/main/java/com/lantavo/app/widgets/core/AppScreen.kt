package com.lantavo.app.widgets.core

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import com.lantavo.app.MainActivity

/**
 * The screens the app can open to on launch.
 */
enum class AppScreen(val key: String) {
    TODAY("today"),
    TODOS("todos"),
    NOTES("notes"),
    HABITS("habits"),
    CALENDAR("calendar"),
    CURRENCIES("currencies"),
    MOOD("mood"),
    ME("me"),
    PRO("pro");

    companion object {
        /**
         * Name of the launch parameter that carries a screen's key.
         */
        const val EXTRA = "screen"
    }
}

/** The screen the surrounding content belongs to, so taps know where to open. */
val LocalAppScreen = staticCompositionLocalOf { AppScreen.TODAY }

/**
 * Open the app on a specific tab.
 */
fun openApp(screen: AppScreen): Action = actionStartActivity<MainActivity>(
    parameters = actionParametersOf(SCREEN to screen.key),
)

/**
 * The activity receives the key string under AppScreen.EXTRA, not the enum, so it has to map that
 * string back to a screen.
 */
private val SCREEN = ActionParameters.Key<String>(AppScreen.EXTRA)
