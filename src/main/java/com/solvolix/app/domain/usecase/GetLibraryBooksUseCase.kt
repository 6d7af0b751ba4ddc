/*
 * Returns the book repository's Flow of all books, with no filtering or mapping here.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.repository.BookRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class GetLibraryBooksUseCase @Inject constructor(
    private val bookRepository: BookRepository
) {
    fun execute(): Flow<List<Book>> = bookRepository.getAllBooks()
}
