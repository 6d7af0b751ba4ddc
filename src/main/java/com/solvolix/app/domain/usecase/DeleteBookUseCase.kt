/*
 * Deletes a book's saved progress and then the book itself, returning only the book deletion's
 * Result.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.ProgressRepository
import javax.inject.Inject

class DeleteBookUseCase @Inject constructor(
    private val bookRepository: BookRepository,
    private val progressRepository: ProgressRepository
) {
    suspend fun execute(bookId: String): Result<Unit> {
        // Progress goes first, and whatever this call returns is not checked, so only the book
        // deletion decides the outcome.
        progressRepository.deleteProgress(bookId)
        return bookRepository.deleteBook(bookId)
    }
}
