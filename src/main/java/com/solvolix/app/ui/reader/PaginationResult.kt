package com.solvolix.app.ui.reader

/**
 * 一页包含的段落区间：[start, end)，下标指向 [PaginationResult.processedParagraphs]。
 */
data class PageRange(val start: Int, val end: Int)

/**
 * 分页结果：拆分后的段落、每页的段落区间，以及每个段落是否为上一段的续段。
 */
data class PaginationResult(
    val processedParagraphs: List<String>,
    val pages: List<PageRange>,
    val paragraphIsContinuation: List<Boolean>,
)
