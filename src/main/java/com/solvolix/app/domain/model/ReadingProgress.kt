/*
 * Records where a book was left off and its total reading time; completedAt is null unless set.
 */
package com.solvolix.app.domain.model

data class ReadingProgress(
    val bookId: String,
    val chapterIndex: Int,
    val pageOffset: Int,
    /** 当前章内页码，默认 0。 */
    val pageInChapter: Int = 0,
    val lastUpdated: Long,
    val totalReadingTimeMs: Long = 0L,
    val completedAt: Long? = null
)
