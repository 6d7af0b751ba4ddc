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

const val READER_IMAGE_MARKER = "\u0001IMG\u0001"

/** 判断文本是否以图片标记开头 */
fun String.isReaderImageMarker(): Boolean = startsWith(READER_IMAGE_MARKER)

/** 去掉图片标记后得到图片路径 */
fun String.readerImagePath(): String = removePrefix(READER_IMAGE_MARKER).trim()
