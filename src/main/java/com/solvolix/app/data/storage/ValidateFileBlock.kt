/*
 * Decides whether a path names a usable file. A blank path, a missing file or a zero-length file
 * gives success(false). Unreadable or failing files give a failure carrying the reason.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal fun validateFileBlock(filePath: String): Result<Boolean> {
    return try {
        if (filePath.isEmpty()) return Result.success(false)
        val file = File(filePath)
        if (!file.exists()) return Result.success(false)
        if (!file.canRead()) {
            return Result.failure(FileStorageException.PermissionDeniedException("读取文件：$filePath"))
        }
        if (file.length() == 0L) return Result.success(false)
        try {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024)
                // Only the first block of up to 1024 bytes is read, and the byte count is ignored.
                // The read just proves the file opens and yields data.
                fis.read(buffer)
            }
        } catch (e: IOException) {
            return Result.failure(FileStorageException.FileCorruptedException(filePath, e))
        }
        Result.success(true)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
