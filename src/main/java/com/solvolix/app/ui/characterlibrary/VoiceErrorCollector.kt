/*
 * Writes each emitted voice error into the view model's _voiceError state, including null.
 */
package com.solvolix.app.ui.characterlibrary

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceErrorCollector(
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel._voiceError.value = value
    }
}
