/*
 * Renders the book at a given index as a BookItem row in a lazy list. Each callback is wrapped so
 * that it receives that book. The progress lookup uses book.id and yields null both when the map
 * has no entry and when the entry holds null.
 */
package com.solvolix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress

class GroupedBookItemContent(
        private val items: List<Book>,
        private val progressMap: Map<String, ReadingProgress?>,
        private val onBookClick: (Book) -> Unit,
        private val onCharacterLibraryClick: (Book) -> Unit,
        private val onDeleteClick: (Book) -> Unit,
        private val onMoveToGroup: (Book) -> Unit,
) {
        /**
         * The opt-in is required because animateItemPlacement is experimental and needs the
         * LazyItemScope receiver.
         */
        @OptIn(ExperimentalFoundationApi::class)
        @Composable
        operator fun invoke(itemScope: LazyItemScope, index: Int) = with(itemScope) {
                // The index must lie within items, or this throws IndexOutOfBoundsException.
                val book = items[index]
                BookItem(
                        book = book,
                        progress = progressMap[book.id],
                        onClick = { onBookClick(book) },
                        onCharacterLibraryClick = { onCharacterLibraryClick(book) },
                        onDeleteClick = { onDeleteClick(book) },
                        onMoveToGroup = { onMoveToGroup(book) },
                        modifier = Modifier.animateItemPlacement()
                )
        }
}
