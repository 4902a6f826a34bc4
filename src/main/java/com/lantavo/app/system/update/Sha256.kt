/*
 * Computes a file's SHA-256 as lowercase hex, streaming it in fixed chunks so large files need not
 * fit in memory.
 */
package com.lantavo.app.system.update

import java.io.File
import java.security.MessageDigest

fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(BUFFER_SIZE)
    file.inputStream().use { input ->
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
