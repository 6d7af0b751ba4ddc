/*
 * Deletes the cover file at a given path and reports the outcome as a Result instead of throwing.
 * A null or empty path, or a file that is already gone, counts as success. An unwritable file, or
 * a SecurityException from delete, becomes PermissionDeniedException, and any other exception is
 * returned as a failure.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.IOException

/** 删除封面文件。对外仍为 [FileStorage.deleteCoverImage]。 */
internal class DeleteCoverImage(
    private val coverPath: String?
) {
    /** 删除给定路径的封面文件；路径为空或文件不存在时视为成功。 */
    fun run(): Result<Unit> {
        return try {
            if (coverPath.isNullOrEmpty()) return Result.success(Unit)

            val file = File(coverPath)
            if (!file.exists()) return Result.success(Unit)
            if (!file.canWrite()) {
                return Result.failure(
                    FileStorageException.PermissionDeniedException("删除封面：$coverPath")
                )
            }

            // A SecurityException is caught here so it becomes PermissionDeniedException with its
            // cause kept, instead of falling through to the generic outer catch.
            val deleted = try {
                file.delete()
            } catch (e: SecurityException) {
                return Result.failure(
                    FileStorageException.PermissionDeniedException("删除封面：$coverPath", e)
                )
            }
            // A false return from delete only counts as failure while the file still exists. A
            // file removed between the checks still gives success.
            if (!deleted && file.exists()) {
                return Result.failure(
                    IOException("无法删除封面：$coverPath")
                )
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
