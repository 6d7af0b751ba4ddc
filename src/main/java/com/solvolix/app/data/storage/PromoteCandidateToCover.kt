/*
 * Copies a candidate cover image into the storage's coversDir as a new PNG file and returns its
 * absolute path. The source must exist and be non-empty, and hasEnoughSpace must accept its byte
 * count. The written file is then checked again. Any write failure deletes the partial target and
 * returns FileCorruptedException, and other exceptions are returned rather than thrown.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** 应用封面候选文件。对外仍为 [FileStorage.promoteCandidateToCover]。 */
internal class PromoteCandidateToCover(
    private val candidatePath: String,
    private val storage: FileStorage,
    private val bookId: String
) {
    /** 把候选封面文件逐字节拷贝为正式封面。 */
    fun run(): Result<String> {
        return try {
            val source = File(candidatePath)
            // Rejects a missing or zero-length source before reading, so an empty file never
            // becomes a cover.
            if (!source.exists() || source.length() == 0L) {
                return Result.failure(IllegalArgumentException("候选封面文件无效"))
            }

            val bytes = source.readBytes()
            if (!storage.hasEnoughSpace(bytes.size.toLong())) {
                return Result.failure(
                    FileStorageException.InsufficientSpaceException(bytes.size.toLong(), storage.availableSpace)
                )
            }

            // Replaces every character other than letters, digits, dot, underscore and hyphen with
            // "_". For example, "a/b c" becomes "a_b_c", so the id cannot add path separators to
            // the file name.
            val safeBookId = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val timestamp = System.currentTimeMillis()
            // The millisecond timestamp gives repeated promotions of one book separate names, and
            // the ".png" extension is fixed whatever the source contains.
            val target = File(storage.coversDir, "${safeBookId}_${timestamp}.png")
            try {
                FileOutputStream(target).use { it.write(bytes) }
                // A target that is missing or empty after the write is removed, so no zero-length
                // cover is left behind.
                if (!target.exists() || target.length() == 0L) {
                    target.delete()
                    return Result.failure(
                        FileStorageException.FileCorruptedException("保存后的封面图片无效")
                    )
                }
            } catch (e: IOException) {
                target.delete()
                return Result.failure(
                    FileStorageException.FileCorruptedException("封面图片", e)
                )
            }

            Result.success(target.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
