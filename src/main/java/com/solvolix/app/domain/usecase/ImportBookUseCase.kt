/*
 * Imports a book from a Uri by passing uri, format and optional fileName unchanged to the book
 * repository, returning its Result directly.
 */
package com.solvolix.app.domain.usecase

import android.net.Uri

import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.repository.BookRepository

import javax.inject.Inject

class ImportBookUseCase @Inject constructor(
    private val bookRepository: BookRepository,
) {
    suspend fun execute(uri: Uri, format: BookFormat, fileName: String? = null): Result<Book> {
        return bookRepository.importBook(uri, format, fileName)
    }
}
