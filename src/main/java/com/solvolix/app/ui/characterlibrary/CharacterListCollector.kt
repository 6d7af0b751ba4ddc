/*
 * Collects character lists and writes each emission into the view model's _characters state, so
 * the latest list replaces the previous one.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.Character
import kotlinx.coroutines.flow.FlowCollector

/** reactive characters Flow -> _characters。 */
internal class CharacterListCollector(
    private val viewModel: CharacterLibraryViewModel,
) : FlowCollector<List<Character>> {
    override suspend fun emit(value: List<Character>) {
        viewModel._characters.value = value
    }
}
