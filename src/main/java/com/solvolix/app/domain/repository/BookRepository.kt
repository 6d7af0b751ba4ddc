/*
 * Declares the library storage contract: live Flows of all books and of all groups for observers,
 * plus suspending one-shot operations for import, lookup, deletion, content, cover, intro and
 * grouping. Every suspending call returns a Result, so callers check success there, while the two
 * Flows emit plain lists.
 */
package com.solvolix.app.domain.repository

import android.net.Uri
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.BookGroup
import kotlinx.coroutines.flow.Flow

interface BookRepository {
    fun getAllBooks(): Flow<List<Book>>
    suspend fun getBook(bookId: String): Result<Book>
    /**
     * The caller supplies the format alongside the uri, and fileName may be omitted, in which case
     * it defaults to null.
     */
    suspend fun importBook(uri: Uri, format: BookFormat, fileName: String? = null): Result<Book>
    suspend fun deleteBook(bookId: String): Result<Unit>
    suspend fun getBookContent(bookId: String): Result<BookContent>
    suspend fun saveBookContent(bookContent: BookContent): Result<Unit>
    suspend fun setBookCover(bookId: String, coverPath: String): Result<Unit>
    suspend fun setBookIntro(bookId: String, summary: String, highlights: String): Result<Unit>
    fun getAllGroups(): Flow<List<BookGroup>>
    suspend fun createGroup(name: String): Result<BookGroup>
    suspend fun renameGroup(id: String, name: String): Result<Unit>
    suspend fun deleteGroup(id: String): Result<Unit>
    /**
     * Accepts a null groupId as well as an id of a group from createGroup.
     */
    suspend fun setBookGroup(bookId: String, groupId: String?): Result<Unit>
}
