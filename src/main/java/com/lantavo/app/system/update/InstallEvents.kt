/*
 * Forwards install failure statuses to one optional listener, visible across threads.
 */
package com.lantavo.app.system.update

object InstallEvents {

    @Volatile
    var listener: ((Int) -> Unit)? = null

    fun failed(status: Int) {
        listener?.invoke(status)
    }
}
