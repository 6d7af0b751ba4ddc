/*
 * Callback asking the view model to AI-generate a voice for the captured character's id.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterVoiceAiGenerateAction(
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : () -> Unit {
    override fun invoke() {
        viewModel.aiGenerateVoice(character.id)
    }
}
