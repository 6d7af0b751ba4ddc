package com.solvolix.app.domain.model

/**
 * 批注：章节内从 (startPara, startChar) 到 (endPara, endChar) 的一段文字，附带笔记。
 */
data class Annotation(
    val id: String,
    val bookId: String,
    val chapterIndex: Int,
    val startPara: Int,
    val startChar: Int,
    val endPara: Int,
    val endChar: Int,
    val text: String,
    val note: String,
    val createdAt: Long
)
