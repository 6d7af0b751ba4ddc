package com.solvolix.app.ui.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 章节列表中当前章节行尾的标记。 */
@Composable
internal fun ChapterSelectedMarker(readerContentColor: Color) {
    Icon(Icons.Filled.Check, contentDescription = "当前章节", tint = readerContentColor)
}
