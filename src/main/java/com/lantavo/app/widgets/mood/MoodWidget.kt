package com.lantavo.app.widgets.mood

import android.content.Context
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.mood.data.MoodHeroData
import com.lantavo.app.widgets.mood.data.MoodHeroRepository
import kotlinx.coroutines.flow.StateFlow

/**
 * The mood capability's base widget.
 *
 * It does not own a repository of its own; it loads and exposes the shared [MoodHeroRepository].
 */
abstract class MoodWidget : SignedInWidget<MoodHeroData>() {

    override val screen: AppScreen = AppScreen.MOOD

    override suspend fun data(context: Context): StateFlow<MoodHeroData> {
        val repository = MoodHeroRepository.get(context)
        // Every mood widget shares this repository, so each data request reloads it before handing
        // back the same flow.
        repository.load()
        return repository.data
    }
}
