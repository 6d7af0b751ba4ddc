package com.solvolix.app.domain.model

/**
 * 书籍内容
 * 
 * @property bookId 书籍 ID
 * @property title 书籍标题
 * @property author 作者
 * @property chapters 章节列表
 */
data class BookContent(
    val bookId: String,
    val title: String,
    val author: String?,
    val chapters: List<ChapterContent>
)
