/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists use.
 */
package com.solvolix.app.ui.characterlibrary

class CharacterLibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
