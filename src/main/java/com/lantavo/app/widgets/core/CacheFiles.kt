package com.lantavo.app.widgets.core

import java.io.File
import java.io.IOException

/** Treat an unreadable cache the same as an empty one. */
internal fun File.readOrNull(): String? = try {
    if (exists()) readText() else null
} catch (error: IOException) {
    // A read error is reported as null, the same as a missing file.
    null
}

/** Best-effort: writes to a temporary file, then renames it over this one. */
internal fun File.writeAtomically(text: String) {
    try {
        // The temp file sits beside the target, so the rename stays within one directory.
        val temp = File(parentFile, "$name.tmp")
        temp.writeText(text)
        temp.renameTo(this)
    } catch (error: IOException) {
        // A failed write leaves the previous contents in place.
    }
}
