/*
 * Content-type function giving null for any log item, whatever its value.
 */
package com.solvolix.app.ui.characterlibrary

/**
 * items 的默认 contentType。
 */
object LogItemDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
