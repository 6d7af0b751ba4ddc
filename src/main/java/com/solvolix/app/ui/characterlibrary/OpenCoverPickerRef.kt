/*
 * Wraps the view model's openCoverPicker call as a plain no-argument callback.
 */
package com.solvolix.app.ui.characterlibrary

internal class OpenCoverPickerRef(private val viewModel: CharacterLibraryViewModel) : () -> Unit {
    override fun invoke() { viewModel.openCoverPicker() }
}
