/*
 * Binds one book to the open callback as a no-argument click handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class OpenBookAction(val onBookClick: (Book) -> Unit, val book: Book) : () -> Unit {
    override fun invoke() {
        onBookClick(book)
    }
}
