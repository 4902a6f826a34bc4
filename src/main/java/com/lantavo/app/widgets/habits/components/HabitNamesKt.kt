@file:JvmName("HabitNamesKt")

package com.lantavo.app.widgets.habits.components

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/**
 * Builds a fresh instance from the current Glance context on each call.
 */
@Composable
fun habitNames(): HabitNames = HabitNames(LocalContext.current.resources)
