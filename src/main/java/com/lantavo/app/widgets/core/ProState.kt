package com.lantavo.app.widgets.core

/** Three-way: UNKNOWN until a value is cached or fetched. */
enum class ProState { UNKNOWN, FREE, PRO }
