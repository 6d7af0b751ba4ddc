/*
 * Copies the content behind a Uri into the storage's books directory under a fresh random name and
 * returns the new file's absolute path. run opens the source through the context's ContentResolver
 * twice, first to count its bytes for the free-space check and then to write the copy. Failures
 * come back as a failed Result instead of being thrown. A partly written or empty copy is deleted
 * before returning.
 */
package com.solvolix.app.data.storage

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

internal class CopyBookFileBlock(
    private val uri: Uri,
    private val extension: String,
    private val storage: FileStorage,
) {
    fun run(): Result<String> {
        val sourceUriText = uri.toString()

        return try {
            if (sourceUriText.isEmpty()) {
                return Result.failure(FileStorageException.FileNotAccessibleException("URI 为空"))
            }

            // A random UUID name keeps separate imports of the same source from overwriting each
            // other; for extension "pdf" the name is the UUID followed by ".pdf".
            val destFile = File(storage.booksDir, "${UUID.randomUUID()}.$extension")
            val contentResolver = storage.context.contentResolver

            // First pass only measures the source size so free space can be checked before copying.
            val requiredBytes = try {
                // openInputStream can return null, and that case is thrown as
                // FileNotAccessibleException rather than treated as a zero size.
                contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(8192)
                    var sourceSize = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        sourceSize += bytesRead
                    }
                    sourceSize
                } ?: throw FileStorageException.FileNotAccessibleException(sourceUriText)
            } catch (e: FileNotFoundException) {
                return Result.failure(FileStorageException.FileNotAccessibleException(sourceUriText, e))
            } catch (e: SecurityException) {
                return Result.failure(FileStorageException.PermissionDeniedException("读取文件", e))
            } catch (e: IOException) {
                return Result.failure(FileStorageException.FileCorruptedException(sourceUriText, e))
            }

            // The free space is read before the check so that the failure can report both the
            // needed and the available byte counts.
            val availableBytes = storage.availableSpace
            if (!storage.hasEnoughSpace(requiredBytes)) {
                return Result.failure(
                    FileStorageException.InsufficientSpaceException(
                        requiredBytes,
                        availableBytes,
                    ),
                )
            }

            // Second pass copies the content; a failed copy removes the partial file.
            try {
                // A null stream here returns before the destination file is opened, so there is
                // nothing to delete.
                contentResolver.openInputStream(uri)?.use { input ->
                    destFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                } ?: return Result.failure(
                    FileStorageException.FileNotAccessibleException(sourceUriText),
                )
            } catch (e: SecurityException) {
                destFile.delete()
                return Result.failure(FileStorageException.PermissionDeniedException("写入文件", e))
            } catch (e: IOException) {
                destFile.delete()
                return Result.failure(FileStorageException.FileCorruptedException(sourceUriText, e))
            }

            // An empty source passes the space check but leaves a zero-length copy: a 0-byte Uri
            // is copied, found to have length 0, deleted and reported as corrupted.
            if (!destFile.exists() || destFile.length() == 0L) {
                destFile.delete()
                return Result.failure(
                    FileStorageException.FileCorruptedException("复制后的文件无效"),
                )
            }

            Result.success(destFile.absolutePath)
        } catch (e: FileStorageException) {
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception is reported as the source not being accessible, with the
            // original exception as the cause.
            Result.failure(FileStorageException.FileNotAccessibleException(sourceUriText, e))
        }
    }
}
