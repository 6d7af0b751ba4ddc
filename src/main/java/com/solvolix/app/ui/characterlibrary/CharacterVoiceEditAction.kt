/*
 * Text callback that forwards each edited voice text, with the captured character's id, to the
 * view model.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterVoiceEditAction(
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onVoiceEdited(character.id, text)
    }
}
