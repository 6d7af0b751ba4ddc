/*
 * Adapts a per-item key function to index-based lookup over items.
 */
package com.solvolix.app.ui.characterlibrary

class CharacterLibraryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
