package com.solvolix.app.ui.characterlibrary

/**
 * items 的默认 contentType。
 */
object CharacterCardItemsDefault1 : (Any?) -> Nothing? {
  /**
   * Returns null for every item, so all items share one type.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
