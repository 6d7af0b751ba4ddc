/*
 * Wraps the view model's max-characters setter as a plain (Int) -> Unit callback.
 */
package com.solvolix.app.ui.characterlibrary

internal class MaxCharactersRef(private val viewModel: CharacterLibraryViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) { viewModel.setMaxCharacters(value) }
}
