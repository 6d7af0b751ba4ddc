/*
 * Passes a book id, two size limits and a progress callback unchanged to the character
 * repository's book analysis and returns its Result.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject

class AnalyzeBookCharactersUseCase @Inject constructor(
    private val characterRepository: CharacterRepository
) {
    suspend fun execute(
        bookId: String,
        maxChars: Int = 800_000,
        maxCharacters: Int = 6,
        onProgress: (String) -> Unit = {}
    ): Result<List<Character>> {
        // Named arguments keep the two Int limits from being swapped when passed on.
        return characterRepository.analyzeBook(
            bookId = bookId,
            maxChars = maxChars,
            maxCharacters = maxCharacters,
            onProgress = onProgress
        )
    }
}
