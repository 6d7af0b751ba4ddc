/*
 * Binds one book to the delete callback, giving a no-argument click handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class DeleteBookAction(val onDeleteClick: (Book) -> Unit, val book: Book) : () -> Unit {
    override fun invoke() {
        onDeleteClick(book)
    }
}
