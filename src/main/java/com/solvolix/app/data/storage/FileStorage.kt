package com.solvolix.app.data.storage

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import com.solvolix.app.domain.model.BookContent
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件存储管理
 * 使用沙盒存储：context.filesDir 下的各子目录
 */
@Singleton
class FileStorage @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * 获取书籍存储目录
     */
    private val booksDir: File
        get() = File(context.filesDir, "books").also {
            // This is checked on every access. The exception thrown here is caught by the callers'
            // try blocks and returned as a failure.
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }
    
    /**
     * 获取封面存储目录
     */
    private val coversDir: File
        get() = File(context.filesDir, "covers").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * 编辑后的书籍内容存储目录（结构化 JSON）
     */
    private val editedBooksDir: File
        get() = File(context.filesDir, "edited_books").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * 角色图片存储目录
     */
    val characterImagesDir: File
        get() = File(context.filesDir, "character_images").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * 场景图片存储目录
     */
    val sceneImagesDir: File
        get() = File(context.filesDir, "scene_images").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * The mkdirs result is not checked here, unlike booksDir. A failure only shows when a file
     * inside is written or listed.
     */
    private val bookImagesRoot: File
        get() = File(context.filesDir, "book_images").also { if (!it.exists()) it.mkdirs() }

    fun bookImagesDir(bookId: String): File {
        // Characters outside [A-Za-z0-9._-] become "_", so "a/b c" maps to "a_b_c". Ids that
        // differ only in replaced characters share one directory.
        val safe = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(bookImagesRoot, safe).also { if (!it.exists()) it.mkdirs() }
    }

    suspend fun deleteBookImages(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // bookImagesDir creates the directory before it is deleted. The boolean from
            // deleteRecursively is ignored, so a partial deletion still reports success.
            bookImagesDir(bookId).deleteRecursively()
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 保存角色图片（直接保存字节数组）
     */
    suspend fun saveCharacterImageBytes(bytes: ByteArray, name: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            // The name is used as given, and saving the same name again overwrites the image.
            val imageFile = File(characterImagesDir, "$name.png")
            imageFile.writeBytes(bytes)
            kotlin.Result.success(imageFile.absolutePath)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 删除角色图片
     */
    suspend fun deleteCharacterImageFile(filePath: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val imageFile = File(filePath)
            if (imageFile.exists()) {
                // The delete result is ignored here, unlike deleteBookFile.
                imageFile.delete()
            }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }
    
    /**
     * 检查存储空间是否足够
     */
    fun hasEnoughSpace(requiredBytes: Long): Boolean {
        return try {
            val stat = StatFs(context.filesDir.path)
            // For example, 4096-byte blocks × 1,000,000 free blocks gives 4,096,000,000 bytes.
            val availableBytes = stat.blockSizeLong * stat.availableBlocksLong
            // The reserve is 104,857,600 bytes (100 MB). With 200 MB free, a 150 MB request is
            // refused because 200 is not more than 250. Any StatFs error also refuses.
            availableBytes > requiredBytes + 100 * 1024 * 1024 // 保留 100MB 缓冲空间
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 获取可用存储空间（字节）
     */
    fun getAvailableSpace(): Long {
        return try {
            val stat = StatFs(context.filesDir.path)
            stat.blockSizeLong * stat.availableBlocksLong
        } catch (e: Exception) {
            // Returning 0 on error makes an error look the same as a full disk.
            0L
        }
    }

    /**
     * 从 SAF URI 获取导入文件名（不含扩展名）
     * 失败返回 null
     */
    fun getImportedFileNameWithoutExtension(uri: Uri): String? {
        val displayName = try {
            context.contentResolver.query(
                /* uri = */ uri,
                /* projection = */ arrayOf(OpenableColumns.DISPLAY_NAME),
                /* selection = */ null,
                /* selectionArgs = */ null,
                /* sortOrder = */ null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // An empty cursor makes moveToFirst false, which falls through to the URI-based
                // fallbacks.
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            }
        } catch (e: Exception) {
            null
        }

        // Fallback order is the provider display name, then the last URI path segment, then the
        // file name of the URI path.
        val raw = displayName
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: uri.path?.let { File(it).name }
            ?: return null

        // With no dot, the whole name is kept. "book.tar.gz" gives "book.tar", and ".epub" gives a
        // blank result, which becomes null.
        return raw.substringBeforeLast('.', raw).trim().takeIf { it.isNotBlank() }
    }
    
    /**
     * 复制书籍文件到存储目录
     * @param uri 书籍文件 URI
     * @param extension 文件扩展名
     * @return Result<文件路径>
     */
    suspend fun copyBookFile(uri: Uri, extension: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            // 生成唯一文件名
            val fileName = "${UUID.randomUUID()}.$extension"
            // The output file is only created once the input stream has opened, so a null stream
            // returns failure without leaving an empty file.
            val targetFile = File(booksDir, fileName)
            
            // 复制文件
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Only bytesRead bytes are written, because the last chunk is usually
                        // shorter than the buffer.
                        output.write(buffer, 0, bytesRead)
                    }
                }
            } ?: return@withContext kotlin.Result.failure(FileStorageException.FileNotFoundException("无法打开书籍文件：${uri.path}"))
            
            kotlin.Result.success(targetFile.absolutePath)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }
    
    /**
     * 保存封面图片
     * @param imageBytes 图片字节数组
     * @param bookId 书籍 ID
     * @return Result<封面路径>
     */
    suspend fun saveCoverImage(imageBytes: ByteArray, bookId: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            // Covers saved here always use the .png name and overwrite the previous one for the
            // same id.
            val coverFile = File(coversDir, "$bookId.png")
            coverFile.writeBytes(imageBytes)
            
            kotlin.Result.success(coverFile.absolutePath)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    private val attributionsRoot: File
        get() = File(context.filesDir, "attributions").also {
            if (!it.exists()) it.mkdirs()
        }

    private fun bookAttributionDir(bookId: String): File {
        val safe = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(attributionsRoot, safe).also { if (!it.exists()) it.mkdirs() }
    }

    suspend fun saveChapterAttribution(
        bookId: String,
        chapterIndex: Int,
        json: String
    ): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // There is one file per chapter, and saving again replaces it.
            val file = File(bookAttributionDir(bookId), "$chapterIndex.json")
            file.writeText(json, Charsets.UTF_8)
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun loadChapterAttribution(
        bookId: String,
        chapterIndex: Int
    ): String? = withContext(Dispatchers.IO) {
        try {
            val file = File(bookAttributionDir(bookId), "$chapterIndex.json")
            if (!file.exists() || !file.canRead()) return@withContext null
            file.readText(Charsets.UTF_8).takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private val analysisRoot: File
        get() = File(context.filesDir, "analysis").also { if (!it.exists()) it.mkdirs() }

    private fun bookAnalysisDir(bookId: String): File {
        val safe = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(analysisRoot, safe).also { if (!it.exists()) it.mkdirs() }
    }

    suspend fun loadAnalysisChunk(bookId: String, chunkIndex: Int, hash: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val safeHash = hash
                // The hash is part of the file name, so content with a different hash misses its
                // cache and gets null. Files for older hashes stay until clearAnalysisChunks.
                val file = File(bookAnalysisDir(bookId), "chunk_${chunkIndex}_${safeHash}.json")
                if (!file.exists() || !file.canRead()) return@withContext null
                // A blank file, an unreadable file and an exception all give null, the same as a
                // missing file.
                file.readText(Charsets.UTF_8).takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            }
        }

    suspend fun saveAnalysisChunk(
        bookId: String,
        chunkIndex: Int,
        hash: String,
        json: String
    ): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val file = File(bookAnalysisDir(bookId), "chunk_${chunkIndex}_${hash}.json")
            file.writeText(json, Charsets.UTF_8)
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun clearAnalysisChunks(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dir = bookAnalysisDir(bookId)
            // Only direct children are deleted and each delete result is ignored. listFiles
            // returning null counts as success. The directory itself is kept.
            dir.listFiles()?.forEach { it.delete() }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    private val bookCoverCandidatesRoot: File
        get() = File(context.filesDir, "book_cover_candidates").also { if (!it.exists()) it.mkdirs() }

    fun bookCoverCandidatesDir(bookId: String): File {
        val safe = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(bookCoverCandidatesRoot, safe).also { if (!it.exists()) it.mkdirs() }
    }

    suspend fun listBookCoverCandidates(bookId: String): List<String> = withContext(Dispatchers.IO) {
        val dir = bookCoverCandidatesDir(bookId)
        val files = dir.listFiles()?.filter { file ->
            file.isFile && file.length() > 0 && file.extension.lowercase() in setOf("png", "jpg", "jpeg", "webp")
        }.orEmpty()
        // Newest candidates come first. Zero-length files and other extensions are dropped, and
        // the extension check ignores case.
        files.sortedByDescending { it.lastModified() }.map { it.absolutePath }
    }

    suspend fun clearBookCoverCandidates(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dir = bookCoverCandidatesDir(bookId)
            dir.listFiles()?.forEach { it.delete() }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun promoteCandidateToCover(candidatePath: String, bookId: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            val src = File(candidatePath)
            if (!src.exists() || !src.canRead()) return@withContext kotlin.Result.failure(FileStorageException.FileNotFoundException("候选图片不存在：${src.absolutePath}"))

            // Any existing cover for this book is removed whatever its extension, so promoting a
            // .jpg removes an earlier .png and each book keeps a single cover file.
            coversDir.listFiles()?.forEach { old ->
                if (old.nameWithoutExtension == bookId) old.delete()
            }

            // A candidate without an extension is stored as .png.
            val ext = src.extension.lowercase().ifBlank { "png" }
            val dst = File(coversDir, "$bookId.$ext")
            // overwrite = true is needed because copyTo throws when the target exists, and the
            // loop above ignores delete results.
            src.copyTo(dst, overwrite = true)
            kotlin.Result.success(dst.absolutePath)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 保存编辑后的书籍内容（结构化 JSON）。
     */
    suspend fun saveEditedBookContent(bookContent: BookContent): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val bookId = bookContent.metadata.id
            val dir = editedBooksDir
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, "$bookId.json")
            file.writeText(Gson().toJson(bookContent), Charsets.UTF_8)
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 读取编辑后的书籍内容；不存在返回 success(null)。
     */
    suspend fun loadEditedBookContent(bookId: String): kotlin.Result<BookContent?> = withContext(Dispatchers.IO) {
        try {
            val file = File(editedBooksDir, "$bookId.json")
            // A missing or blank file is success(null), an unreadable file is PermissionDenied,
            // and a null parse is FileCorrupted. Malformed JSON makes Gson throw, which is
            // returned as a failure.
            if (!file.exists()) return@withContext kotlin.Result.success(null)
            if (!file.canRead()) {
                return@withContext kotlin.Result.failure(
                    FileStorageException.PermissionDeniedException("读取编辑内容：${file.absolutePath}")
                )
            }
            val json = file.readText(Charsets.UTF_8)
            if (json.isBlank()) return@withContext kotlin.Result.success(null)
            val parsed = Gson().fromJson(json, BookContent::class.java)
                ?: return@withContext kotlin.Result.failure(
                    FileStorageException.FileCorruptedException(file.absolutePath)
                )
            kotlin.Result.success(parsed)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 删除编辑后的内容文件。
     */
    suspend fun deleteEditedBookContent(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val file = File(editedBooksDir, "$bookId.json")
            if (file.exists()) {
                file.delete()
            }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }
    
    /**
     * 删除书籍文件
     */
    suspend fun deleteBookFile(filePath: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val bookFile = File(filePath)
            if (bookFile.exists()) {
                // A delete returning false is always reported as PermissionDenied whatever the
                // cause. A missing file counts as success.
                if (!bookFile.delete()) {
                    return@withContext kotlin.Result.failure(FileStorageException.PermissionDeniedException("删除文件被拒绝：${bookFile.absolutePath}"))
                }
            }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            // Unexpected exceptions are wrapped in GeneralException, keeping the cause.
            kotlin.Result.failure(FileStorageException.GeneralException("删除文件失败：${e.message}", e))
        }
    }
    
    /**
     * 删除封面图片
     */
    suspend fun deleteCoverImage(coverPath: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val coverFile = File(coverPath)
            if (coverFile.exists()) {
                if (!coverFile.delete()) {
                    return@withContext kotlin.Result.failure(FileStorageException.PermissionDeniedException("删除封面被拒绝：${coverFile.absolutePath}"))
                }
            }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(FileStorageException.GeneralException("删除封面失败：${e.message}", e))
        }
    }
    
    /**
     * 获取文件大小（字节）
     */
    fun getFileSize(filePath: String): Long {
        return try {
            // An empty path, a missing file or an unreadable file all report size 0.
            if (filePath.isEmpty()) return 0L
            val file = File(filePath)
            if (file.exists() && file.canRead()) file.length() else 0L
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * 检查文件是否存在
     */
    fun fileExists(filePath: String): Boolean {
        return try {
            // A file that exists but cannot be read is reported as absent.
            if (filePath.isEmpty()) return false
            val file = File(filePath)
            file.exists() && file.canRead()
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 校验文件完整性
     * @param filePath 文件路径
     * @return Result<是否有效>
     */
    suspend fun validateFile(filePath: String): kotlin.Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                return@withContext kotlin.Result.success(false)
            }
            
            if (!file.canRead()) {
                return@withContext kotlin.Result.failure(FileStorageException.PermissionDeniedException("读取文件被拒绝：${file.absolutePath}"))
            }
            
            // 检查文件大小（至少 1KB）
            if (file.length() < 1024) {
                // A file under 1024 bytes is a failure, not success(false). Only a missing file
                // yields success(false), and unreadable or corrupt files yield failure.
                return@withContext kotlin.Result.failure(FileStorageException.FileCorruptedException("文件太小可能已损坏：$filePath"))
            }
            
            // 对于 TXT 文件，尝试读取前 1KB 检查编码
            if (file.extension.equals("txt", ignoreCase = true)) {
                try {
                    val buffer = ByteArray(1024)
                    // One read may return fewer than 1024 bytes. Unfilled slots stay zero and are
                    // then counted as control characters.
                    file.inputStream().use { it.read(buffer) }
                    
                    // 检查是否包含无效字符（简单检查）
                    val text = String(buffer)
                    // 如果包含大量控制字符，可能编码有问题
                    val controlCharCount = text.count { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }
                    // The threshold is 100 of 1024 decoded characters. ASCII text saved as UTF-16
                    // has a zero byte in every other position, giving about 512 control
                    // characters, so it is reported as invalid with success(false).
                    if (controlCharCount > 100) {
                        return@withContext kotlin.Result.success(false)
                    }
                } catch (e: Exception) {
                    return@withContext kotlin.Result.failure(FileStorageException.FileCorruptedException("读取文件失败：$filePath", e))
                }
            }
            
            kotlin.Result.success(true)
        } catch (e: Exception) {
            // Any other error is wrapped as FileCorrupted.
            kotlin.Result.failure(FileStorageException.FileCorruptedException("文件校验失败：$filePath", e))
        }
    }
}
