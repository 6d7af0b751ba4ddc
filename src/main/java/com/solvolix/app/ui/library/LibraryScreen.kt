package com.solvolix.app.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookGroup
import com.solvolix.app.ui.common.EmptyState

/**
 * The shelf: top bar (import, new group, hidden shelf, settings), an import progress bar, the book
 * list or its empty state, and the group dialogs. Deleting a book is confirmed in its BookItem
 * before onDeleteBook runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onImportBook: () -> Unit,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onDeleteBook: (Book) -> Unit,
    onEnterHiddenShelf: () -> Unit,
    onExitHiddenShelf: () -> Unit,
    onOpenSettings: () -> Unit
) {
    val books by viewModel.books.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val expandedKeys by viewModel.expandedGroupKeys.collectAsState()
    val progressMap by viewModel.progressMap.collectAsState()
    val importStatus by viewModel.importStatus.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isHiddenShelf by viewModel.isHiddenShelfMode.collectAsState()

    var showCreateGroup by remember { mutableStateOf(false) }
    var groupToRename by remember { mutableStateOf<BookGroup?>(null) }
    var groupToDelete by remember { mutableStateOf<BookGroup?>(null) }
    var bookToMove by remember { mutableStateOf<Book?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isHiddenShelf) "隐藏书架" else "书架") },
                actions = {
                    IconButton(onClick = onImportBook) {
                        Icon(Icons.Filled.Add, contentDescription = "导入书籍")
                    }
                    IconButton(onClick = { showCreateGroup = true }) {
                        Icon(Icons.Outlined.CreateNewFolder, contentDescription = "新建分组")
                    }
                    if (isHiddenShelf) {
                        IconButton(onClick = onExitHiddenShelf) {
                            Icon(Icons.Outlined.Visibility, contentDescription = "退出隐藏书架")
                        }
                    } else {
                        IconButton(onClick = onEnterHiddenShelf) {
                            Icon(Icons.Outlined.VisibilityOff, contentDescription = "隐藏书架")
                        }
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "设置")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            if (importStatus is ImportStatus.Loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = "正在导入书籍…",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            when {
                books.isEmpty() && isLoading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                books.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.AutoStories,
                    title = if (isHiddenShelf) "隐藏书架是空的" else "书架空空如也",
                    subtitle = if (isHiddenShelf) {
                        "在这里导入的书籍只会出现在隐藏书架"
                    } else {
                        "点击右上角「导入书籍」，添加 EPUB、TXT、MOBI 或 AZW 电子书"
                    },
                    modifier = Modifier.fillMaxSize()
                )
                else -> LibraryContent(
                    books = books,
                    groups = groups,
                    expandedKeys = expandedKeys,
                    progressMap = progressMap,
                    onBookClick = onBookClick,
                    onCharacterLibraryClick = onBookLongClick,
                    onDeleteClick = onDeleteBook,
                    onMoveToGroup = { bookToMove = it },
                    onToggleGroup = viewModel::toggleGroupExpanded,
                    onRenameGroup = { groupToRename = it },
                    onDeleteGroup = { groupToDelete = it },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    if (showCreateGroup) {
        GroupNameDialog(
            title = "新建分组",
            initialName = "",
            confirmText = "创建",
            onConfirm = { name ->
                viewModel.createGroup(name)
                showCreateGroup = false
            },
            onDismiss = { showCreateGroup = false }
        )
    }
    groupToRename?.let { group ->
        GroupNameDialog(
            title = "重命名分组",
            initialName = group.name,
            confirmText = "确定",
            onConfirm = { name ->
                viewModel.renameGroup(group.id, name)
                groupToRename = null
            },
            onDismiss = { groupToRename = null }
        )
    }
    groupToDelete?.let { group ->
        AlertDialog(
            onDismissRequest = { groupToDelete = null },
            title = { Text("删除分组") },
            text = { Text("确定删除分组「${group.name}」吗？组内的书籍会移到未分组。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteGroup(group.id)
                    groupToDelete = null
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { groupToDelete = null }) { Text("取消") }
            }
        )
    }
    bookToMove?.let { book ->
        MoveToGroupDialog(
            book = book,
            groups = groups,
            onSelect = { groupId ->
                viewModel.moveBookToGroup(book.id, groupId)
                bookToMove = null
            },
            onDismiss = { bookToMove = null }
        )
    }
}

// Name input for creating or renaming a group; a blank name cannot be confirmed
@Composable
private fun GroupNameDialog(
    title: String,
    initialName: String,
    confirmText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("分组名称") },
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim()) },
                enabled = name.isNotBlank()
            ) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

// Picker of the book's group: "未分组" (null) or one of the groups; the current one is selected
@Composable
private fun MoveToGroupDialog(
    book: Book,
    groups: List<BookGroup>,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    val options = listOf<Pair<String?, String>>(null to "未分组") + groups.map { it.id to it.name }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动到分组") },
        text = {
            Column {
                Text(
                    text = "《${book.title}》",
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                options.forEach { (groupId, name) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(groupId) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = book.groupId == groupId, onClick = { onSelect(groupId) })
                        Text(name)
                    }
                }
                if (groups.isEmpty()) {
                    Text(
                        text = "还没有分组，可点右上角「新建分组」",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
