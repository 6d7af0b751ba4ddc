/*
 * Adapts an item-level content-type function to lookup by index over a list.
 */
package com.solvolix.app.ui.library

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
