/*
 * Shows a chapter list under a fixed heading and a faint divider, and tints every part with one
 * reader content color. Each row has a headline from ChapterHeadline and a summary line built from
 * the chapter's position and text. The row whose index equals currentChapterIndex also gets a
 * trailing marker and a light background. The caller owns both the scroll state and the selection.
 * A tap only reports the row index through onChapterClick, so the highlight moves only when the
 * caller passes a new index.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Divider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.solvolix.app.domain.model.ChapterContent

@Composable
internal fun ChapterListColumn(
    readerContentColor: Color,
    listState: LazyListState,
    chapters: List<ChapterContent>,
    currentChapterIndex: Int,
    onChapterClick: (Int) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "章节列表",
            modifier = Modifier.padding(16.dp),
            color = readerContentColor,
            style = MaterialTheme.typography.titleLarge,
        )
        Divider(color = readerContentColor.copy(alpha = 0.22f))

        // The caller supplies listState, so it can scroll the list or read its position. The rows
        // have no keys, so each one is identified by its position in chapters.
        LazyColumn(state = listState) {
            itemsIndexed(
                items = chapters,
            ) { index, chapter ->
                val selected = index == currentChapterIndex
                ListItem(
                    headlineContent = {
                        ChapterHeadline(
                            chapter = chapter,
                            readerContentColor = readerContentColor,
                        )
                    },
                    supportingContent = {
                        // Chapter number plus the first non-blank line that isn't the title, cut to 24 chars
                        val summary = buildString {
                            // Shifts the zero-based index by one, so index 0 shows as chapter 1.
                            append("第 ${index + 1} 章")
                            chapter.content
                                .lineSequence()
                                .map(String::trim)
                                .firstOrNull { it.isNotBlank() && it != chapter.title }
                                ?.take(24)
                                ?.let { line ->
                                    append(" · ")
                                    append(line)
                                    // After take(24), a length of 24 means the source line had at
                                    // least 24 characters. For example, a 30-character line shows
                                    // its first 24 characters plus the ellipsis, while a
                                    // 10-character line shows in full.
                                    if (line.length >= 24) {
                                        append("...")
                                    }
                                }
                        }
                        Text(
                            summary,
                            color = readerContentColor.copy(alpha = 0.75f),
                        )
                    },
                    trailingContent = if (selected) {
                        { ChapterSelectedMarker(readerContentColor) }
                    } else {
                        // A null slot leaves unselected rows with no trailing marker.
                        null
                    },
                    modifier = Modifier.clickable {
                        // Passes the position in chapters, not any chapter field, so the caller
                        // must index the same list.
                        onChapterClick(index)
                    },
                    colors = ListItemDefaults.colors(
                        containerColor = if (selected) {
                            // The selected row's background is the content color at 14% alpha, so
                            // the highlight follows the reader color scheme.
                            readerContentColor.copy(alpha = 0.14f)
                        } else {
                            Color.Transparent
                        },
                    ),
                )
            }
        }
    }
}
