/*
 * Gives widget content the current pro state, starting a one-time cache load and recomposing
 * whenever the repository's state changes.
 */
package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.glance.LocalContext

@Composable
fun proState(): ProState {
    val repo = ProRepository.get(LocalContext.current)
    LaunchedEffect(Unit) { repo.load() }
    return repo.status.collectAsState().value
}
