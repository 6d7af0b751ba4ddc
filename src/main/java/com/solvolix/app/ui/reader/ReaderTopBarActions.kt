/*
 * Adds four icon buttons to a top bar row. Each button only raises its own MutableState flag,
 * leaving the display of the matching UI to whoever observes that flag. No button ever sets a flag
 * back to false, so closing is handled elsewhere. All four icons share the theme's
 * onSurfaceVariant tint.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.FindReplace
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * 顶栏 IconButton 行：替换规则 / 目录 / 书签 / 说话人。
 */
@Composable
internal fun RowScope.ReaderTopBarActions(
    showReplaceDialog: androidx.compose.runtime.MutableState<Boolean>,
    showChapterList: androidx.compose.runtime.MutableState<Boolean>,
    showAnnotationList: androidx.compose.runtime.MutableState<Boolean>,
    showSpeakerSpans: androidx.compose.runtime.MutableState<Boolean>
) {
    // Clicking again while the flag is already true writes the same value, so nothing changes.
    IconButton(onClick = { showReplaceDialog.value = true }) {
        Icon(Icons.Default.FindReplace, contentDescription = "替换规则",
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // This opens the chapter list, the same way the first button opens its UI.
    IconButton(onClick = { showChapterList.value = true }) {
        Icon(Icons.AutoMirrored.Filled.List, contentDescription = "目录",
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // This opens the annotation list, which the icon shows as bookmarks.
    IconButton(onClick = { showAnnotationList.value = true }) {
        Icon(Icons.Default.Bookmark, contentDescription = "书签",
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // This opens the speaker spans view, which the icon labels as speaker.
    IconButton(onClick = { showSpeakerSpans.value = true }) {
        Icon(Icons.Default.Person, contentDescription = "说话人",
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
