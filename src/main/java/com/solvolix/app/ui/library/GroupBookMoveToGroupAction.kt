/*
 * Zero-argument callback that passes its stored book to the move-to-group handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class GroupBookMoveToGroupAction(
    private val onMoveToGroup: (Book) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onMoveToGroup(book)
}
