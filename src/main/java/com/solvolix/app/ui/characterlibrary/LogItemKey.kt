/*
 * Turns a per-string key function into an index lookup via key(items[index]).
 */
package com.solvolix.app.ui.characterlibrary

class LogItemKey(
  private val key: (String) -> Any, private val items: List<String>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
