/*
 * FileStorage keeps the app's files under the app-private filesDir: imported books, covers, edited
 * book JSON, character, scene and per-book images, per-chapter attribution JSON, per-chunk
 * analysis JSON and cover candidates. Each directory is a getter or function that rebuilds its
 * File and creates the folder on every access. Suspend methods switch to Dispatchers.IO and turn
 * thrown exceptions into kotlin.Result failures. Several of them pass this instance to helper
 * blocks and return the helper's Result. Per-book subfolders take their names from book ids after
 * a character filter, so the same id always maps to the same folder.
 */
package com.solvolix.app.data.storage

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.tts.TTSCacheStorage
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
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
    @ApplicationContext internal val context: Context
) {
    /**
     * 获取书籍存储目录
     */
    internal val booksDir: File
        get() = File(context.filesDir, "books").also {
            // The exists check comes first because mkdirs returns false for a folder that already
            // exists, and that must not count as an error; the getter throws only when the folder
            // is absent and cannot be created.
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }
    
    /**
     * 获取封面存储目录
     */
    internal val coversDir: File
        get() = File(context.filesDir, "covers").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * 编辑后的书籍内容存储目录（结构化 JSON）
     */
    internal val editedBooksDir: File
        get() = File(context.filesDir, "edited_books").also {
            if (!it.exists() && !it.mkdirs()) {
                throw FileStorageException.DirectoryCreationException(it.absolutePath)
            }
        }

    /**
     * 角色图片存储目录
     */
    fun getCharacterImagesDir(): File =
        File(context.filesDir, "character_images").also {
            // Same create-or-throw rule as the getters above, but exposed as a function.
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
     * Unlike the getters above, a failed mkdirs is ignored here and the File is returned anyway,
     * so the error only shows up when something later writes into it.
     */
    internal val bookImagesRoot: File
        get() = File(context.filesDir, "book_images").also { if (!it.exists()) it.mkdirs() }

    fun bookImagesDir(bookId: String): File {
        // Every character other than ASCII letters, digits, '.', '_' and '-' becomes '_', so "a/b
        // c" maps to folder "a_b_c"; ids that differ only in replaced characters share one folder.
        val safe = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(bookImagesRoot, safe).also { if (!it.exists()) it.mkdirs() }
    }

    suspend fun deleteBookImages(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Exceptions thrown by the helper become a failure; otherwise the helper's own Result
            // is returned as is.
            DeleteBookImagesBlock(bookId, this@FileStorage).run()
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 保存角色图片（直接保存字节数组）
     */
    suspend fun saveCharacterImageBytes(bytes: ByteArray, name: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            // Saving the same name again overwrites the image.
            SaveCharacterImageBytes(bytes, this@FileStorage, "$name.png").run()
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 删除角色图片
     */
    suspend fun deleteCharacterImageFile(filePath: String?): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The path may be null and is passed on unchanged, so the helper decides what a null
            // path means.
            DeleteCharacterImageFileBlock(filePath).run()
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
            // Free space is block size times available blocks, and the check keeps a 100 MB
            // margin: a 50 MB request needs more than 52,428,800 + 104,857,600 = 157,286,400 bytes
            // free.
            val availableBytes = stat.blockSizeLong * stat.availableBlocksLong
            availableBytes > requiredBytes + 100 * 1024 * 1024 // 保留 100MB 缓冲空间
        } catch (e: Exception) {
            // Any StatFs error reports "not enough space", so callers refuse the work instead of
            // risking it.
            false
        }
    }
    
    /**
     * 获取可用存储空间（字节）
     */
    val availableSpace: Long
        get() = try {
            val stat = StatFs(context.filesDir.path)
            stat.blockSizeLong * stat.availableBlocksLong
        } catch (e: Exception) {
            // A StatFs error gives 0, which callers cannot tell apart from a full disk.
            0L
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
                // The name is null when the query gives no cursor, lacks the column or has no
                // rows; exceptions also give null, so the fallbacks below take over.
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            }
        } catch (e: Exception) {
            null
        }

        // Fallback order: the provider's display name, then the last URI path segment after its
        // final '/', then the file name of the URI path; if all three are null the method returns
        // null.
        val raw = displayName
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: uri.path?.let { File(it).name }
            ?: return null

        // Everything from the last '.' is dropped, and a name with no dot stays whole: "My
        // Book.epub" gives "My Book", "a.b.txt" gives "a.b", and ".epub" gives an empty string,
        // which is blank and so returns null.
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
            // 生成唯一文件名并复制文件（先量大小、查空间，失败时不留残缺文件）
            CopyBookFileBlock(uri, extension, this@FileStorage).run()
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
            // Covers saved here overwrite the previous one for the same id.
            saveCoverImageBlock(imageBytes, bookId)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    private val attributionsRoot: File
        get() = File(context.filesDir, "attributions").also {
            // As with the other per-book roots here, a failed mkdirs is not reported; the write or
            // read that follows fails instead.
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
            // There is one file per chapter index, and writeText creates or truncates it, so
            // saving again replaces the previous attribution.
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
            // A missing or unreadable file gives null, and so does a blank one, so saving an empty
            // string later reads back as null.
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
                // The hash is part of the file name, so a lookup with a different hash misses;
                // e.g. chunk 3 with hash "abc" reads chunk_3_abc.json. Files for older hashes stay
                // until clearAnalysisChunks removes them.
                val file = File(bookAnalysisDir(bookId), "chunk_${chunkIndex}_${hash}.json")
                if (!file.exists() || !file.canRead()) return@withContext null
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
            // Only direct children are deleted, and their delete results are ignored, so success
            // is returned even if some files remain; a null listing deletes nothing.
            dir.listFiles()?.forEach { it.delete() }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 清除书的语音缓存：预生成与朗读的段音频都在 [TTSCacheStorage.persistentRoot] 下，按内容而非按书
     * 存放，所以整个段缓存一并清掉。
     */
    fun clearBookAudioCache(bookId: String): kotlin.Result<Unit> {
        return try {
            // bookId is not used: every file under the persistent TTS root is deleted, for all
            // books. Folders are left in place, and individual delete failures are ignored.
            TTSCacheStorage.persistentRoot(context).walkBottomUp().filter { it.isFile }.forEach { it.delete() }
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
        // Only non-empty files with a png, jpg, jpeg or webp extension (any letter case) are kept;
        // a null listing gives an empty list. This method has no try/catch, so exceptions reach
        // the caller.
        val files = dir.listFiles()?.filter { file ->
            file.isFile && file.length() > 0 && file.extension.lowercase() in setOf("png", "jpg", "jpeg", "webp")
        }.orEmpty()
        files.sortedWith(LastModifiedDescendingComparator()).map { it.absolutePath }
    }

    suspend fun clearBookCoverCandidates(bookId: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dir = bookCoverCandidatesDir(bookId)
            // Same non-recursive, best-effort delete as clearAnalysisChunks: a success result does
            // not prove the folder is empty.
            dir.listFiles()?.forEach { it.delete() }
            kotlin.Result.success(Unit)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    suspend fun promoteCandidateToCover(candidatePath: String, bookId: String): kotlin.Result<String> = withContext(Dispatchers.IO) {
        try {
            val src = File(candidatePath)
            // A missing or unreadable source is reported as a failure before the helper runs,
            // without throwing.
            if (!src.exists() || !src.canRead()) return@withContext kotlin.Result.failure(FileStorageException.FileNotFoundException("候选图片不存在：${src.absolutePath}"))

            // Each promotion gets a new file name; setBookCover removes the previous cover file.
            PromoteCandidateToCover(candidatePath, this@FileStorage, bookId).run()
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 保存编辑后的书籍内容（结构化 JSON）。
     */
    suspend fun saveEditedBookContent(bookContent: BookContent): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            saveEditedBookContentBlock(bookContent)
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }

    /**
     * 读取编辑后的书籍内容；不存在返回 success(null)。
     */
    suspend fun loadEditedBookContent(bookId: String): kotlin.Result<BookContent?> = withContext(Dispatchers.IO) {
        try {
            // The book id is used as the file name as given, without the character filter that the
            // per-book folders apply.
            val file = File(editedBooksDir, "$bookId.json")
            // Outcomes: a missing file gives success(null), an unreadable one PermissionDenied, a
            // blank one success(null), a null parse (for example the JSON literal "null")
            // FileCorrupted, and a parse exception the raw exception as a failure.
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
            DeleteEditedBookContent(bookId, this@FileStorage).run()
        } catch (e: Exception) {
            kotlin.Result.failure(e)
        }
    }
    
    /**
     * 删除书籍文件
     */
    suspend fun deleteBookFile(filePath: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A missing file counts as success.
            DeleteBookFileBlock(filePath).run()
        } catch (e: Exception) {
            // Every exception, including one from the helper, is wrapped in GeneralException with
            // its message.
            kotlin.Result.failure(FileStorageException.GeneralException("删除文件失败：${e.message}", e))
        }
    }
    
    /**
     * 删除封面图片
     */
    suspend fun deleteCoverImage(coverPath: String): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        try {
            DeleteCoverImage(coverPath).run()
        } catch (e: Exception) {
            kotlin.Result.failure(FileStorageException.GeneralException("删除封面失败：${e.message}", e))
        }
    }
    
    /**
     * 获取文件大小（字节）
     */
    fun getFileSize(filePath: String): Long {
        return try {
            // An empty path, a missing file and an unreadable file all give 0, so a zero size does
            // not prove the file exists.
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
            // A file that exists but cannot be read counts as absent.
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
            // Missing, empty or unreadable files are settled by the basic check first.
            if (!validateFileBlock(filePath).getOrElse { return@withContext kotlin.Result.failure(it) }) {
                return@withContext kotlin.Result.success(false)
            }
            val file = File(filePath)
            
            // 检查文件大小（至少 1KB）
            if (file.length() < 1024) {
                // A file under 1024 bytes is a failure, not success(false). Only a missing
                // or empty file yields success(false), and unreadable or corrupt files yield failure.
                return@withContext kotlin.Result.failure(FileStorageException.FileCorruptedException("文件太小可能已损坏：$filePath"))
            }
            
            // 对于 TXT 文件，尝试读取前 1KB 检查编码
            if (file.extension.equals("txt", ignoreCase = true)) {
                try {
                    val buffer = ByteArray(1024)
                    // A single read fills at most 1024 bytes; the text below is built from the
                    // whole buffer using the platform default charset.
                    file.inputStream().use { it.read(buffer) }
                    
                    // 检查是否包含无效字符（简单检查）
                    val text = String(buffer)
                    // 如果包含大量控制字符，可能编码有问题
                    val controlCharCount = text.count { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }
                    // More than 100 control characters other than newline, carriage return and tab
                    // in this sample marks the file invalid: 101 such characters give
                    // success(false), while 100 still pass.
                    if (controlCharCount > 100) {
                        return@withContext kotlin.Result.success(false)
                    }
                } catch (e: Exception) {
                    // A read error in the TXT sample returns its own FileCorrupted result, so the
                    // outer catch never sees it.
                    return@withContext kotlin.Result.failure(FileStorageException.FileCorruptedException("读取文件失败：$filePath", e))
                }
            }
            
            kotlin.Result.success(true)
        } catch (e: Exception) {
            // Any other exception in this method is reported as FileCorrupted with the path and
            // the cause.
            kotlin.Result.failure(FileStorageException.FileCorruptedException("文件校验失败：$filePath", e))
        }
    }
}
