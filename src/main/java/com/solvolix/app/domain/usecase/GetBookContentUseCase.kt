/*
 * Fetches one book's content from the book repository and hands back its Result unchanged, with no
 * mapping or error handling here.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.repository.BookRepository
import javax.inject.Inject

class GetBookContentUseCase @Inject constructor(
    private val bookRepository: BookRepository
) {
    suspend fun execute(bookId: String): Result<BookContent> {
        return bookRepository.getBookContent(bookId)
    }
}
