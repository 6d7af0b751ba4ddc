/*
 * No-argument callback that asks the view model to reroll the captured character's voice seed.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterVoiceRerollAction(
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : () -> Unit {
    override fun invoke() {
        viewModel.rerollVoiceSeed(character.id)
    }
}
