/*
 * Adapts a flat book list into a LazyListScope receiver function, so a lazy list builder can take
 * one object holding the data and callbacks; invoking it forwards everything unchanged to
 * addBookList.
 */
package com.solvolix.app.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress

class BookListLambda(
    val books: List<Book>,
    val progressMap: Map<String, ReadingProgress>,
    val onBookClick: (Book) -> Unit,
    val onCharacterLibraryClick: (Book) -> Unit,
    val onDeleteClick: (Book) -> Unit,
    val onMoveToGroup: (Book) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.addBookList(books, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)
    }
}
