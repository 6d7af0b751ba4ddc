/*
 * Zero-argument callback that passes its stored book to the delete handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class GroupBookDeleteAction(
    private val onDeleteClick: (Book) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onDeleteClick(book)
}
