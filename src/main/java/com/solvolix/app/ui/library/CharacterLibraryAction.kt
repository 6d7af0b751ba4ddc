/*
 * Binds one book to the character library callback as a no-argument click handler.
 */
package com.solvolix.app.ui.library

import com.solvolix.app.domain.model.Book

internal class CharacterLibraryAction(val onCharacterLibraryClick: (Book) -> Unit, val book: Book) : () -> Unit {
    override fun invoke() {
        onCharacterLibraryClick(book)
    }
}
