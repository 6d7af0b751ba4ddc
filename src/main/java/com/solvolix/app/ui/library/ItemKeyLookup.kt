/*
 * Adapts an item-level key function to lookup by index over a list.
 */
package com.solvolix.app.ui.library

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
