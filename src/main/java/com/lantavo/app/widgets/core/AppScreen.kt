package com.lantavo.app.widgets.core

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
