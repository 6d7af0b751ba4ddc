package com.solvolix.app.ui.library

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress

class LibraryContentLambda(
    val books: List<Book>,
    val groups: List<String>,
    val collapsedGroups: Set<String>,
    val progressMap: Map<String, ReadingProgress>,
    val onBookClick: (Book) -> Unit,
    val onCharacterLibraryClick: (Book) -> Unit,
    val onDeleteClick: (Book) -> Unit,
    val onMoveToGroup: (Book) -> Unit,
    val onToggleGroup: (String) -> Unit,
    val onRenameGroup: (String) -> Unit,
    val onDeleteGroup: (String) -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changedFlags and defaultFlags were fixed at construction, while changed comes from this
     * call. The callbacks are passed by position, so reordering any two with the same type would
     * silently swap them.
     */
    override fun invoke(composer: Composer, changed: Int) {
        LibraryContent(
            books, groups, collapsedGroups, progressMap,
            onBookClick, onCharacterLibraryClick,
            onDeleteClick, onMoveToGroup,
            onToggleGroup, onRenameGroup, onDeleteGroup,
            changedFlags, defaultFlags,
            composer, changed
        )
    }
}
