/*
 * Optional volatile callback slots that the download worker invokes for progress, completion and
 * failure.
 */
package com.lantavo.app.system.update

object UpdateEvents {

    @Volatile
    var progress: ((Long, Long) -> Unit)? = null

    @Volatile
    var finished: (() -> Unit)? = null

    @Volatile
    var failed: ((String) -> Unit)? = null
}
