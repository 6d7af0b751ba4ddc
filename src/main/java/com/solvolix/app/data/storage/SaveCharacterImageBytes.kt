/*
 * Writes raw character image bytes to a file named by name in the character images directory and
 * returns its absolute path. Empty bytes and too little space fail before any file is opened.
 * After the write, an IOException or a missing or empty file deletes the target and gives
 * FileCorruptedException.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** 保存原始角色图。对外仍为 [FileStorage.saveCharacterImageBytes]。 */
internal class SaveCharacterImageBytes(
    private val bytes: ByteArray,
    private val storage: FileStorage,
    private val name: String
) {
    /** 保存角色图片原始字节。 */
    fun run(): Result<String> {
        return try {
            if (bytes.isEmpty()) return Result.failure(IllegalArgumentException("图片数据为空"))
            if (!storage.hasEnoughSpace(bytes.size.toLong())) {
                return Result.failure(
                    FileStorageException.InsufficientSpaceException(bytes.size.toLong(), storage.availableSpace)
                )
            }

            // The name is used as given, with no sanitising, and FileOutputStream overwrites any
            // existing file of that name.
            val targetFile = File(storage.getCharacterImagesDir(), name)
            try {
                FileOutputStream(targetFile).use { it.write(bytes) }
                if (!targetFile.exists() || targetFile.length() == 0L) {
                    targetFile.delete()
                    return Result.failure(
                        FileStorageException.FileCorruptedException("保存后的角色立绘图片无效")
                    )
                }
            } catch (e: IOException) {
                // Deleting here avoids leaving a partly written image after a failed write.
                targetFile.delete()
                return Result.failure(
                    FileStorageException.FileCorruptedException("角色立绘图片", e)
                )
            }

            Result.success(targetFile.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
