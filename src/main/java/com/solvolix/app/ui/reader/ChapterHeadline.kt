package com.solvolix.app.ui.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.solvolix.app.domain.model.ChapterContent

/** 章节列表行的标题：单行，过长省略。 */
@Composable
internal fun ChapterHeadline(chapter: ChapterContent, readerContentColor: Color) {
    Text(
        text = chapter.title,
        color = readerContentColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
