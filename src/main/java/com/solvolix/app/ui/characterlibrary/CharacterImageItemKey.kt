/*
 * Adapts a per-image key function to index form, returning key(items[index]); index must lie
 * within items.
 */
package com.solvolix.app.ui.characterlibrary

import com.solvolix.app.domain.model.CharacterImage

class CharacterImageItemKey(
  private val key: (CharacterImage) -> Any, private val items: List<CharacterImage>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
