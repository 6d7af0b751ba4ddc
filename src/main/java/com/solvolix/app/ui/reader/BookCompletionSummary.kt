package com.solvolix.app.ui.reader

/**
 * 完结本书后展示的总结：书名、章节数、字数、累计阅读时长、批注数与完结时间。
 */
data class BookCompletionSummary(
    val bookTitle: String,
    val author: String?,
    val chapterCount: Int,
    val characterCount: Int,
    val totalReadingTimeMs: Long,
    val annotationCount: Int,
    val finishedAt: Long,
)
