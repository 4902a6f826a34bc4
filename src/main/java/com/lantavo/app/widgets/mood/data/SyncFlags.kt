/*
 * The sync outcome the repository combines into MoodHeroData; all flags are false until a refresh
 * finishes.
 */
package com.lantavo.app.widgets.mood.data

internal data class SyncFlags(
    val synced: Boolean = false,
    val failed: Boolean = false,
    val offline: Boolean = false
)
