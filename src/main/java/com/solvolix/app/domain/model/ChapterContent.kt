package com.solvolix.app.domain.model

/**
 * 章节内容
 * 
 * @property index 章节索引
 * @property title 章节标题
 * @property content 章节内容
 */
data class ChapterContent(
    val index: Int,
    val title: String,
    val content: String,
    /** 为 true 时 content 为 HTML */
    val htmlContent: Boolean = false
)
