package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

// Maps a list index to the content type of the book at that position
class BookListContentTypeLambda(internal val contentType: (Book) -> Any?, internal val items: List<Book>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
