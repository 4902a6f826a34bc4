package com.lantavo.app.session

/**
 * The signed-in user's session. Captured by [SessionPlugin] from the web layer,
 * persisted in [SessionStore], and read back by the home-screen widgets.
 */
data class Session(
    /** Access token. */
    val accessToken: String,
    /** Refresh token, if the web layer supplied one. */
    val refreshToken: String?,
)
