/*
 * Imports e-book files and manages their records, parsed content and reading groups, returning
 * every outcome as a Result instead of throwing. An import copies the file into app storage,
 * parses it with the parser for its format, saves any cover and inserts the database row last.
 * Content reads check the in-memory cache first, then an edited copy, and only then parse the
 * stored original. Each successful read also updates the last-read date. Saving edited content
 * writes the copy and replaces the cache entry, so later reads return the edited version.
 */
package com.solvolix.app.data.repository

import android.net.Uri
import com.solvolix.app.data.local.dao.BookDao
import com.solvolix.app.data.local.dao.BookGroupDao
import com.solvolix.app.data.local.entity.BookGroupEntity
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.parser.EpubParser
import com.solvolix.app.data.parser.MobiParser
import com.solvolix.app.data.parser.TxtParser
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.BookGroup
import com.solvolix.app.domain.model.ChapterContent
import com.solvolix.app.domain.repository.BookRepository
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 书籍仓库实现
 */
@Singleton
class BookRepositoryImpl @Inject constructor(
    private val bookDao: BookDao,
    private val bookGroupDao: BookGroupDao,
    private val fileStorage: FileStorage,
    private val epubParser: EpubParser,
    private val txtParser: TxtParser,
    private val mobiParser: MobiParser,
) : BookRepository {

    /** 书籍内容缓存，避免重复解析 */
    private val contentCache = mutableMapOf<String, BookContent>()

    /**
     * The title comes from the caller's fileName, then from the name storage derives from the uri,
     * then from the parsed metadata title. For example, with a null fileName and no derived name,
     * the metadata title is used.
     */
    override suspend fun importBook(uri: Uri, format: BookFormat, fileName: String?): Result<Book> {
        return try {
            // 优先使用调用方传入的文件名
            val importedFileNameWithoutExtension = fileName
                ?: fileStorage.getImportedFileNameWithoutExtension(uri)

            // This when is an exhaustive expression, so adding a BookFormat value fails to compile
            // until a branch is added here, in the parser dispatch below and in parseBookContent.
            val extension = when (format) {
                BookFormat.EPUB -> "epub"
                BookFormat.TXT -> "txt"
                BookFormat.MOBI -> "mobi"
                BookFormat.AZW -> "azw"
                BookFormat.AZW3 -> "azw3"
            }

            // 复制文件到应用存储
            val filePath = fileStorage.copyBookFile(uri, extension).getOrElse {
                // The return exits importBook with the copy error before any id is generated.
                return Result.failure(it)
            }

            // The id is created before parsing because the EPUB and MOBI parsers receive it; the
            // TXT parser does not.
            val bookId = UUID.randomUUID().toString()

            // 解析书籍元数据
            val parseResult = when (format) {
                BookFormat.EPUB -> epubParser.parse(filePath, bookId)
                BookFormat.TXT -> txtParser.parse(filePath)
                BookFormat.MOBI, BookFormat.AZW, BookFormat.AZW3 -> mobiParser.parse(filePath, bookId)
            }.getOrElse {
                // Deleting the copied file keeps a failed parse from leaving a file with no
                // database row.
                fileStorage.deleteBookFile(filePath)
                return Result.failure(it)
            }

            // 保存封面
            val coverPath = parseResult.metadata.coverImageBytes?.let {
                // A failed cover save only leaves coverPath null; the import still succeeds.
                fileStorage.saveCoverImage(it, bookId).getOrNull()
            }

            val book = Book(
                id = bookId,
                title = importedFileNameWithoutExtension ?: parseResult.metadata.title,
                author = parseResult.metadata.author,
                coverPath = coverPath,
                filePath = filePath,
                format = format,
                addedDate = System.currentTimeMillis(),
                lastReadDate = null
            )

            // The row is inserted last, so a book appears in getAllBooks only after copying and
            // parsing have succeeded.
            bookDao.insertBook(book.toEntity())
            Result.success(book)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Each emission from the DAO is mapped to domain models, so observers see database changes as
     * they happen.
     */
    override fun getAllBooks(): Flow<List<Book>> {
        return bookDao.getAllBooks().map { entities ->
            entities.map { it.toDomain() }
        }
    }

    /**
     * A missing row becomes a failure rather than a null success.
     */
    override suspend fun getBook(bookId: String): Result<Book> {
        return try {
            val entity = bookDao.getBook(bookId)
            if (entity != null) {
                Result.success(entity.toDomain())
            } else {
                Result.failure(Exception("书籍不存在"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The lookup order is cache, then edited copy, then original file, so edits always take
     * precedence over re-parsing.
     */
    override suspend fun getBookContent(bookId: String): Result<BookContent> {
        return try {
            // A cache hit still records the read time before returning early.
            contentCache[bookId]?.let {
                // 缓存命中：直接返回缓存内容
                bookDao.updateLastReadDate(bookId, System.currentTimeMillis())
                return Result.success(it)
            }

            val entity = bookDao.getBook(bookId) ?: return Result.failure(Exception("书籍不存在"))

            // 编辑副本优先于原始文件
            val editedResult = fileStorage.loadEditedBookContent(bookId)
            // A loaded edited copy is cached, so the next read skips the file load.
            editedResult.getOrNull()?.let {
                contentCache[bookId] = it
                bookDao.updateLastReadDate(entity.id, System.currentTimeMillis())
                return Result.success(it)
            }
            // 读取编辑副本失败时删除副本；没有副本时继续解析原始文件。
            if (editedResult.isFailure) fileStorage.deleteEditedBookContent(bookId)

            // Checking first gives a clear failure for a missing file instead of a parser
            // exception.
            if (!fileStorage.fileExists(entity.filePath)) {
                return Result.failure(Exception("书籍文件不存在"))
            }

            // The format is passed as the stored string and converted in parseBookContent.
            val content = parseBookContent(entity.id, entity.title, entity.author, entity.filePath, entity.format)
            // The cache is filled before the date update, so a failed update still leaves the
            // parsed content cached.
            contentCache[bookId] = content

            // 更新最后阅读时间
            bookDao.updateLastReadDate(entity.id, System.currentTimeMillis())
            Result.success(content)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The cache is replaced only after the write succeeds, so a failed save leaves the previously
     * cached content in place.
     */
    override suspend fun saveBookContent(bookContent: BookContent): Result<Unit> {
        return try {
            fileStorage.saveEditedBookContent(bookContent).getOrElse {
                return Result.failure(it)
            }
            contentCache[bookContent.bookId] = bookContent
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun setBookCover(bookId: String, coverPath: String): Result<Unit> {
        return try {
            val oldCoverPath = bookDao.getBook(bookId)?.coverPath
            // The new path is stored before the old file is deleted. If the new and old paths are
            // equal, for example both are "a.jpg", nothing is deleted.
            bookDao.updateCoverPath(bookId, coverPath)
            // 新封面写入数据库后再删除旧封面，删除失败不影响结果。
            if (!oldCoverPath.isNullOrEmpty() && oldCoverPath != coverPath) {
                // runCatching discards any deletion error, so the result stays success.
                runCatching { fileStorage.deleteCoverImage(oldCoverPath) }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun setBookIntro(bookId: String, summary: String, highlights: String): Result<Unit> {
        return try {
            bookDao.updateBookIntro(bookId, summary, highlights)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Group entities are copied field by field into the domain model.
     */
    override fun getAllGroups(): Flow<List<BookGroup>> =
        bookGroupDao.getAllGroups().map { list ->
            list.map { BookGroup(it.id, it.name, it.sortOrder, it.createdAt) }
        }

    override suspend fun createGroup(name: String): Result<BookGroup> {
        return try {
            // New groups go to the end of the order; if the current maximum is 3, the new group
            // gets 4.
            val nextOrder = bookGroupDao.maxSortOrder() + 1
            val group = BookGroup(
                id = UUID.randomUUID().toString(),
                name = name.trim().ifBlank { "新分组" },
                sortOrder = nextOrder,
                createdAt = System.currentTimeMillis()
            )
            bookGroupDao.insert(BookGroupEntity(group.id, group.name, group.sortOrder, group.createdAt))
            Result.success(group)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun renameGroup(id: String, name: String): Result<Unit> {
        return try {
            // A blank name falls back to a default that differs from the one used in createGroup.
            bookGroupDao.rename(id, name.trim().ifBlank { "未命名" })
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteGroup(id: String): Result<Unit> {
        return try {
            // 先清除书籍的分组，再删除分组，书籍不会丢失
            bookDao.clearGroupFromBooks(id)
            // The group is deleted only after its books are detached, so no book keeps a reference
            // to a removed group.
            bookGroupDao.delete(id)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun setBookGroup(bookId: String, groupId: String?): Result<Unit> {
        return try {
            // groupId is nullable and is passed straight to the DAO.
            bookDao.updateBookGroup(bookId, groupId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteBook(bookId: String): Result<Unit> {
        // The cache entry is removed before the lookup, so it is cleared even when the book does
        // not exist.
        contentCache.remove(bookId)
        return try {
            // All files are removed before the row; an exception partway through leaves the row in
            // place.
            val book = bookDao.getBook(bookId) ?: return Result.failure(Exception("书籍不存在"))
            fileStorage.deleteEditedBookContent(bookId)
            fileStorage.deleteBookFile(book.filePath)
            fileStorage.deleteBookImages(bookId)
            // 同时清理该书的候选封面
            fileStorage.clearBookCoverCandidates(bookId)
            // Cover deletion runs only when the book has a stored cover path.
            book.coverPath?.let { fileStorage.deleteCoverImage(it) }
            bookDao.deleteBook(book)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * getOrThrow turns a parser failure into an exception, which getBookContent catches and
     * returns as a failure. Chapters are renumbered from 0 by position. A chapter whose title
     * equals the stored file's name without extension takes the book title instead; for example, a
     * chapter titled "notes" in "notes.txt" becomes the book title. htmlContent is always false
     * here.
     */
    private suspend fun parseBookContent(
        bookId: String,
        title: String,
        author: String?,
        filePath: String,
        formatValue: String
    ): BookContent {
        val parsedBook = when (BookFormat.fromString(formatValue)) {
            BookFormat.EPUB -> epubParser.parse(filePath, bookId)
            BookFormat.TXT -> txtParser.parse(filePath)
            BookFormat.MOBI,
            BookFormat.AZW,
            BookFormat.AZW3 -> mobiParser.parse(filePath, bookId)
        }.getOrThrow()
        // 章节标题与文件名相同时，改用书籍标题
        val importedFileNameWithoutExtension = File(filePath).nameWithoutExtension
        return BookContent(
            bookId = bookId,
            title = title,
            author = author,
            chapters = parsedBook.chapters.mapIndexed { index, chapter ->
                ChapterContent(
                    index = index,
                    title = if (chapter.title == importedFileNameWithoutExtension) title else chapter.title,
                    content = chapter.content,
                    htmlContent = false
                )
            }
        )
    }

}
