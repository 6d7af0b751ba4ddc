package com.solvolix.app.ui.reader

internal class ChapterItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // All items share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexed only for the bounds check, which throws on an invalid position. The value itself
        // is discarded.
        items[index]
        return null
    }
}
