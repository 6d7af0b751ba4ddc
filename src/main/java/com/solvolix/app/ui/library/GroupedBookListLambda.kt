/*
 * Packages a grouped book list with its progress, collapsed group ids, group titles and book and
 * group callbacks as a LazyListScope receiver function.
 */
package com.solvolix.app.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress

class GroupedBookListLambda(
    val items: List<Book>,
    val progressMap: Map<String, ReadingProgress>,
    val collapsedGroups: Set<String>,
    val onToggleGroup: (String) -> Unit,
    val onBookClick: (Book) -> Unit,
    val onCharacterLibraryClick: (Book) -> Unit,
    val groupTitles: Map<String, String>,
    val onDeleteClick: (Book) -> Unit,
    val onMoveToGroup: (Book) -> Unit,
    val onRenameGroup: (String) -> Unit,
    val onDeleteGroup: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Forwards every field unchanged, in constructor order, to addGroupedBookList when the
        // lazy list builder runs.
        scope.addGroupedBookList(items, progressMap, collapsedGroups, onToggleGroup, onBookClick, onCharacterLibraryClick, groupTitles, onDeleteClick, onMoveToGroup, onRenameGroup, onDeleteGroup)
    }
}
