/*
 * Writes cover image bytes to coversDir as "<bookId>.jpg" and returns the absolute path. Empty
 * input and low space are rejected before any file is opened. Write failures delete the partial
 * file and map to typed storage exceptions, so the caller gets a Result instead of a thrown error.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal fun FileStorage.saveCoverImageBlock(imageBytes: ByteArray, bookId: String): Result<String> {
    return try {
        if (imageBytes.isEmpty()) return Result.failure(IllegalArgumentException("图片数据为空"))
        if (!hasEnoughSpace(imageBytes.size.toLong())) {
            return Result.failure(FileStorageException.InsufficientSpaceException(imageBytes.size.toLong(), availableSpace))
        }
        // FileOutputStream truncates an existing cover for the same bookId, so saving again
        // replaces it.
        val coverFile = File(coversDir, "$bookId.jpg")
        try {
            FileOutputStream(coverFile).use { it.write(imageBytes) }
        } catch (e: SecurityException) {
            // Deleting here keeps a half-written cover from being mistaken for a valid one later.
            coverFile.delete()
            return Result.failure(FileStorageException.PermissionDeniedException("写入封面图片", e))
        } catch (e: IOException) {
            coverFile.delete()
            return Result.failure(FileStorageException.FileCorruptedException("封面图片", e))
        }
        // Checked after the write so a file that ended up missing or zero-length is reported as
        // corrupted, not success.
        if (!coverFile.exists() || coverFile.length() == 0L) {
            coverFile.delete()
            return Result.failure(FileStorageException.FileCorruptedException("保存后的封面图片无效"))
        }
        Result.success(coverFile.absolutePath)
    } catch (e: FileStorageException) {
        Result.failure(e)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
