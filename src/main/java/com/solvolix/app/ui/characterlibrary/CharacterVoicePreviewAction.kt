/*
 * No-argument callback that asks the view model to preview the captured character's voice.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character

internal class CharacterVoicePreviewAction(
    private val viewModel: CharacterLibraryViewModel,
    private val character: Character,
) : () -> Unit {
    override fun invoke() {
        viewModel.previewVoice(character.id)
    }
}
