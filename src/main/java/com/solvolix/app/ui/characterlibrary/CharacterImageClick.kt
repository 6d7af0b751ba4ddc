/*
 * Callable that binds one image to a path callback: invoke passes image.filePath to onImageClick.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.CharacterImage

internal class CharacterImageClick(
  private val onImageClick: (String) -> Unit, private val image: CharacterImage
) : () -> Unit {
  override fun invoke() { return onImageClick(image.filePath) }
}
