/*
 * Carries a short failure code, which is also the exception message.
 */
package com.lantavo.app.system.update

class DownloadFailure(val code: String) : Exception(code)
