/*
 * No-argument callback that asks the view model to save the captured character's voice.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterVoiceSaveAction(
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveVoice(character.id)
    }
}
