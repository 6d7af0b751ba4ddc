/*
 * Zero-argument callback that passes its stored book to the click handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class GroupBookClickAction(
    private val onBookClick: (Book) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onBookClick(book)
}
