/*
 * Adapts a per-image contentType function to an index lookup via items[index]; an out-of-range
 * index throws.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.CharacterImage

class CharacterImageItemContentType(
  private val contentType: (CharacterImage) -> Any?, private val items: List<CharacterImage>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
