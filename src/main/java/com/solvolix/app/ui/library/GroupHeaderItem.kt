/*
 * Renders one group's header row in a lazy list by passing GroupHeader the group's name, the size
 * of groupBooks and whether the group's id is in the expanded set. The toggle, rename and delete
 * lambdas close over this group, so the callers receive its id or the whole group.
 */
package com.solvolix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookGroup

// ============ Grouped Layout ============

internal class GroupHeaderItem(
    private val group: BookGroup,
    private val groupBooks: List<Book>,
    private val expandedKeys: Set<String>,
    private val onToggleGroup: (String) -> Unit,
    private val onRenameGroup: (BookGroup) -> Unit,
    private val onDeleteGroup: (BookGroup) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Expansion is checked and toggled by group.id, so onToggleGroup must update the same set
        // that expandedKeys reflects.
        GroupHeader(
            name = group.name,
            count = groupBooks.size,
            expanded = expandedKeys.contains(group.id),
            onToggle = { onToggleGroup(group.id) },
            onRename = { onRenameGroup(group) },
            onDelete = { onDeleteGroup(group) },
            modifier = Modifier.animateItemPlacement()
        )
    }
}
