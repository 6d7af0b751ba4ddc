/*
 * Turns an (index, item) key function into an index-only one by reading items[index].
 */
package com.solvolix.app.ui.reader

internal class ChapterItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
