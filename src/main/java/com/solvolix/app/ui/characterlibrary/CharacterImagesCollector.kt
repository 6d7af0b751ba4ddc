/*
 * Collects character-image lists and writes each emission into the view model's _images state,
 * replacing the previous list whole.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.CharacterImage
import kotlinx.coroutines.flow.FlowCollector

/** reactive character_image Flow -> _images。 */
internal class CharacterImagesCollector(
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<List<CharacterImage>> {
    override suspend fun emit(value: List<CharacterImage>) {
        viewModel._images.value = value
    }
}
