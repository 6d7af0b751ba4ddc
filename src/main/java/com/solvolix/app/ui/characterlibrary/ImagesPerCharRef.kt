/*
 * Wraps the view model's images-per-character setter as a plain (Int) -> Unit callback.
 */
package com.solvolix.app.ui.characterlibrary

internal class ImagesPerCharRef(private val viewModel: CharacterLibraryViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) { viewModel.setImagesPerChar(value) }
}
