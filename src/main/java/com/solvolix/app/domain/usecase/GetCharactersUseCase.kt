/*
 * Exposes two repository streams for one book, its characters and its character images, as
 * separate Flows that callers collect on their own.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class GetCharactersUseCase @Inject constructor(
    private val characterRepository: CharacterRepository
) {
    /**
     * Not suspend, since it only hands back the repository's Flow for the caller to collect.
     */
    fun characters(bookId: String): Flow<List<Character>> {
        return characterRepository.charactersFlow(bookId)
    }

    fun images(bookId: String): Flow<List<CharacterImage>> {
        return characterRepository.characterImagesFlow(bookId)
    }
}
