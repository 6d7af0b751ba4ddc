/*
 * Zero-argument callback that passes its stored book to the character-library handler when
 * invoked.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class GroupBookCharacterLibraryClickAction(
    private val onCharacterLibraryClick: (Book) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onCharacterLibraryClick(book)
}
