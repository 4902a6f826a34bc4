@file:JvmName("MoodNamesKt")

package com.lantavo.app.widgets.mood.components

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/**
 * The mood vocabulary, read from the local context's resources, for use from inside the widget tree.
 */
@Composable
fun moodNames(): MoodNames {
    // Built anew on each composition, reading every string again.
    return MoodNames(LocalContext.current.resources)
}
