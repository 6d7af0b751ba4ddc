/*
 * Removes the edited content stored as "<bookId>.json" under the storage's editedBooksDir and
 * wraps the outcome in a Result. A blank id or a missing file counts as success, an unwritable
 * file yields PermissionDeniedException, and thrown exceptions are returned as failures.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.IOException

/** 删除编辑书内容。对外仍为 [FileStorage.deleteEditedBookContent]。 */
internal class DeleteEditedBookContent(
    private val bookId: String,
    private val storage: FileStorage
) {
    /**
     * 删除编辑后的书籍内容
     * @return Result<Unit>
     */
    fun run(): Result<Unit> {
        return try {
            // The blank check comes before building the path. This stops an id such as "" from
            // targeting a file named ".json".
            if (bookId.isBlank()) return Result.success(Unit)

            val file = File(storage.editedBooksDir, "$bookId.json")
            if (!file.exists()) return Result.success(Unit)
            if (!file.canWrite()) {
                return Result.failure(
                    FileStorageException.PermissionDeniedException("删除编辑内容：${file.absolutePath}")
                )
            }

            // Failure is reported only if the file survives a false delete.
            if (!file.delete() && file.exists()) {
                return Result.failure(
                    IOException("无法删除编辑内容：${file.absolutePath}")
                )
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
