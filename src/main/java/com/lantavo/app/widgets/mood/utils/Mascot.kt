package com.lantavo.app.widgets.mood.utils

/** The six moods a mascot can be in. */
enum class Mascot { SLEEP, TIRED, CALM, HAPPY, EXCITED, CROWN }
