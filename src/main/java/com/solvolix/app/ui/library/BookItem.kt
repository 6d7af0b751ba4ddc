package com.solvolix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.ReadingProgress
import java.io.File

/**
 * One book on the shelf: cover, title, author, format label and reading progress. A click opens the
 * book, a long press opens its character library; the menu holds the other actions, and delete asks
 * for confirmation before onDeleteClick runs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookItem(
    book: Book,
    progress: ReadingProgress?,
    onClick: () -> Unit,
    onCharacterLibraryClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onMoveToGroup: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val showActionsMenu = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(MaterialTheme.shapes.medium)
            .combinedClickable(onClick = onClick, onLongClick = onCharacterLibraryClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BookCover(book)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = book.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = book.author?.takeIf { it.isNotBlank() } ?: "佚名",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        shape = MaterialTheme.shapes.extraSmall,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                        content = BookFormatLabel(book)
                    )
                    Text(
                        text = progressText(progress),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            Box {
                IconButton(onClick = { showActionsMenu.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "更多操作")
                }
                DropdownMenu(
                    expanded = showActionsMenu.value,
                    onDismissRequest = { showActionsMenu.value = false },
                    content = BookItemMenuContent(
                        onCharacterLibraryClick, context, book, onMoveToGroup, showActionsMenu, showDeleteDialog
                    )
                )
            }
        }
    }

    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除书籍") },
            text = { Text("确定删除《${book.title}》吗？书籍文件、图片和阅读进度将一并删除。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    onDeleteClick()
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") }
            }
        )
    }
}

// The saved cover image, or a plain block with the title's first character when there is none
@Composable
private fun BookCover(book: Book) {
    val coverModifier = Modifier
        .width(56.dp)
        .height(78.dp)
        .clip(MaterialTheme.shapes.extraSmall)
    val coverPath = book.coverPath
    if (!coverPath.isNullOrBlank() && File(coverPath).exists()) {
        AsyncImage(
            model = File(coverPath),
            contentDescription = "封面",
            modifier = coverModifier,
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = coverModifier.background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = book.title.take(1),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }
}

private fun progressText(progress: ReadingProgress?): String = when {
    progress == null -> "未读"
    progress.completedAt != null -> "已读完"
    else -> "读到第 ${progress.chapterIndex + 1} 章"
}
