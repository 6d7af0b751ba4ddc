/*
 * Renders a chapter's title as one centered, full-width row of text inside a lazy list, sized and
 * spaced from the reader settings and using the reader's current text color and font family.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 章节标题：渲染章节标题行，作为 LazyColumn 的 item 内容。
 */
@Composable
internal fun LazyItemScope.ChapterTitleItem(
    chapter: com.solvolix.app.domain.model.ChapterContent,
    settings: com.solvolix.app.domain.model.ReaderSettings,
    readerTextColor: androidx.compose.ui.graphics.Color,
    readerFontFamily: androidx.compose.ui.text.font.FontFamily
) {
    val title = chapter.title
    // The title is drawn 4 units larger than body text, but its line height uses the body size
    // times the spacing. For example, fontSize 18 with lineSpacing 1.5 gives 22sp text on a 27sp
    // line.
    Text(
        text = title,
        color = readerTextColor,
        fontSize = (settings.fontSize + 4).sp,
        fontFamily = readerFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = (settings.fontSize * settings.lineSpacing).sp,
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
    )
}
