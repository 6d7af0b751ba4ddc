package com.solvolix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress

// Content of one row in the book list, with its reading progress and remembered click handlers
@OptIn(ExperimentalFoundationApi::class)
fun BookListItemContentLambda(
    items: List<Book>,
    progressMap: Map<String, ReadingProgress>,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val book = items[index]
    val progress = progressMap[book.id]
    BookItem(
        book = book,
        progress = progress,
        onClick = remember(onBookClick, book) { OpenBookAction(onBookClick, book) },
        onCharacterLibraryClick = remember(onCharacterLibraryClick, book) { CharacterLibraryAction(onCharacterLibraryClick, book) },
        onDeleteClick = remember(onDeleteClick, book) { DeleteBookAction(onDeleteClick, book) },
        onMoveToGroup = remember(onMoveToGroup, book) { MoveBookToGroupAction(onMoveToGroup, book) },
        modifier = Modifier.animateItemPlacement()
    )
}
