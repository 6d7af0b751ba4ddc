package com.solvolix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvolix.app.domain.model.Book

internal class UngroupedHeaderItem(
    private val ungrouped: List<Book>,
    private val expandedKeys: Set<String>,
    private val onToggleGroup: (String) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // UNGROUPED_KEY must match in both contains and onToggle for this header to toggle. Null
        // rename and delete mean this header offers neither action.
        GroupHeader(
            name = "未分组",
            count = ungrouped.size,
            expanded = expandedKeys.contains(LibraryViewModel.UNGROUPED_KEY),
            onToggle = { onToggleGroup(LibraryViewModel.UNGROUPED_KEY) },
            onRename = null,
            onDelete = null,
            modifier = Modifier.animateItemPlacement()
        )
    }
}
