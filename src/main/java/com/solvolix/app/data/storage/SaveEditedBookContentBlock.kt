/*
 * Serializes BookContent to JSON with Gson and writes it into editedBooksDir as "<bookId>.json".
 * This replaces any earlier edit of that book, and any exception is returned as a failure.
 */
package com.solvolix.app.data.storage

import com.solvolix.app.domain.model.BookContent
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

internal fun FileStorage.saveEditedBookContentBlock(bookContent: BookContent): Result<Unit> {
    return try {
        val jsonString = Gson().toJson(bookContent)
        val bytes = jsonString.toByteArray(Charsets.UTF_8)
        // The space check uses the UTF-8 byte count rather than the string length, because
        // non-ASCII characters encode to more than one byte.
        if (!hasEnoughSpace(bytes.size.toLong())) {
            return Result.failure(FileStorageException.InsufficientSpaceException(bytes.size.toLong(), availableSpace))
        }
        val file = File(editedBooksDir, "${bookContent.bookId}.json")
        FileOutputStream(file).use { it.write(bytes) }
        // Catches a write that left a missing or empty file, deleting it so it is not read back as
        // content.
        if (!file.exists() || file.length() == 0L) {
            file.delete()
            return Result.failure(FileStorageException.FileCorruptedException("保存后的编辑内容无效"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
