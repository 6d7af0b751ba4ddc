/*
 * Callback that first runs ensureBg, then asks the view model to generate images for the captured
 * character's id.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterImagesGenerateAction(
    private val ensureBg: () -> Unit,
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : () -> Unit {
    override fun invoke() {
        ensureBg()
        viewModel.generateImages(character.id)
    }
}
