/*
 * Binds one book to the move-to-group callback as a no-argument click handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class MoveBookToGroupAction(val onMoveToGroup: (Book) -> Unit, val book: Book) : () -> Unit {
    override fun invoke() {
        onMoveToGroup(book)
    }
}
