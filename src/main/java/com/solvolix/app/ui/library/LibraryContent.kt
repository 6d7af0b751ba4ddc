package com.solvolix.app.ui.library

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookGroup
import com.solvolix.app.domain.model.ReadingProgress

/**
 * The shelf list: a flat list while there are no groups, otherwise one section per group followed
 * by "未分组"; a section shows its books only while its key is in expandedKeys.
 */
@Composable
fun LibraryContent(
    books: List<Book>,
    groups: List<BookGroup>,
    expandedKeys: Set<String>,
    progressMap: Map<String, ReadingProgress>,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit,
    onToggleGroup: (String) -> Unit,
    onRenameGroup: (BookGroup) -> Unit,
    onDeleteGroup: (BookGroup) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        if (groups.isEmpty()) {
            BookListLambda(books, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)(this)
        } else {
            addGroupedBookList(
                books, groups, expandedKeys, progressMap,
                onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup,
                onToggleGroup, onRenameGroup, onDeleteGroup
            )
        }
    }
}

/** Adds every book as one row, keyed by book id. */
fun LazyListScope.addBookList(
    books: List<Book>,
    progressMap: Map<String, ReadingProgress>,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit
) {
    items(
        count = books.size,
        key = BookListKeyLambda({ book -> book.id }, books),
        contentType = BookListContentTypeLambda(DefaultItemContentType, books),
        itemContent = BookListItemContentLambda(books, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)
    )
}

/**
 * Adds a header per group (in the order given) and then "未分组" for books whose group is null or
 * unknown; the ungrouped section is left out when it has no books.
 */
fun LazyListScope.addGroupedBookList(
    books: List<Book>,
    groups: List<BookGroup>,
    expandedKeys: Set<String>,
    progressMap: Map<String, ReadingProgress>,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit,
    onToggleGroup: (String) -> Unit,
    onRenameGroup: (BookGroup) -> Unit,
    onDeleteGroup: (BookGroup) -> Unit
) {
    val groupIds = groups.map { it.id }.toSet()
    for (group in groups) {
        val groupBooks = books.filter { it.groupId == group.id }
        val header = GroupHeaderItem(group, groupBooks, expandedKeys, onToggleGroup, onRenameGroup, onDeleteGroup)
        item(key = "group:${group.id}", contentType = "group_header") { header(this) }
        if (group.id in expandedKeys) {
            addGroupBooks(groupBooks, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)
        }
    }
    val ungrouped = books.filter { it.groupId == null || it.groupId !in groupIds }
    if (ungrouped.isNotEmpty()) {
        val header = UngroupedHeaderItem(ungrouped, expandedKeys, onToggleGroup)
        item(key = LibraryViewModel.UNGROUPED_KEY, contentType = "group_header") { header(this) }
        if (LibraryViewModel.UNGROUPED_KEY in expandedKeys) {
            addGroupBooks(ungrouped, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)
        }
    }
}

/**
 * The same sections from group ids: groupTitles maps id to name (in display order) and
 * collapsedGroups holds the collapsed keys. Callbacks get group ids.
 */
fun LazyListScope.addGroupedBookList(
    items: List<Book>,
    progressMap: Map<String, ReadingProgress>,
    collapsedGroups: Set<String>,
    onToggleGroup: (String) -> Unit,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    groupTitles: Map<String, String>,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit,
    onRenameGroup: (String) -> Unit,
    onDeleteGroup: (String) -> Unit
) {
    val groups = groupTitles.entries.mapIndexed { index, (id, name) -> BookGroup(id, name, index, 0L) }
    val expandedKeys = (groupTitles.keys + LibraryViewModel.UNGROUPED_KEY) - collapsedGroups
    addGroupedBookList(
        items, groups, expandedKeys, progressMap,
        onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup,
        onToggleGroup, { onRenameGroup(it.id) }, { onDeleteGroup(it.id) }
    )
}

// Rows of one expanded section, keyed by book id
private fun LazyListScope.addGroupBooks(
    groupBooks: List<Book>,
    progressMap: Map<String, ReadingProgress>,
    onBookClick: (Book) -> Unit,
    onCharacterLibraryClick: (Book) -> Unit,
    onDeleteClick: (Book) -> Unit,
    onMoveToGroup: (Book) -> Unit
) {
    val content = GroupedBookItemContent(groupBooks, progressMap, onBookClick, onCharacterLibraryClick, onDeleteClick, onMoveToGroup)
    val keyLookup = ItemKeyLookup({ item -> (item as Book).id }, groupBooks)
    items(
        count = groupBooks.size,
        key = { index -> keyLookup(index)!! },
        contentType = ItemContentTypeLookup(DefaultItemContentType, groupBooks)
    ) { index -> content(this, index) }
}
