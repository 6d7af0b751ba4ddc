/*
 * Content-type function that returns null for any item, whatever its value.
 */
package com.solvolix.app.ui.characterlibrary

/**
 * items 的默认 contentType。
 */
object CharacterImageDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
