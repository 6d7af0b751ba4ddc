/*
 * Saves book content by forwarding it to the book repository, returning its Result<Unit> so
 * callers see any reported failure.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.repository.BookRepository

import javax.inject.Inject

class SaveBookContentUseCase @Inject constructor(
    private val bookRepository: BookRepository,
) {
    suspend fun execute(bookContent: BookContent): Result<Unit> {
        return bookRepository.saveBookContent(bookContent)
    }
}
