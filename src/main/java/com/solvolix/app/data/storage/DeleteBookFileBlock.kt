/*
 * Deletes the file at a path and reports the outcome as a Result. An empty path or an already
 * missing file counts as success, so repeated calls are harmless.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.IOException

internal class DeleteBookFileBlock(
    private val filePath: String,
) {
    fun run(): Result<Unit> = try {
        if (filePath.isEmpty()) return Result.success(Unit)
        val file = File(filePath)
        if (!file.exists()) return Result.success(Unit)
        if (!file.canWrite()) {
            return Result.failure(FileStorageException.PermissionDeniedException("删除文件：$filePath"))
        }
        val deleted = try {
            file.delete()
        } catch (e: SecurityException) {
            return Result.failure(FileStorageException.PermissionDeniedException("删除文件：$filePath", e))
        }
        // A false return from delete only counts as a failure if the file still exists afterwards.
        if (!deleted && file.exists()) {
            return Result.failure(IOException("无法删除文件：$filePath"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
