package com.solvolix.app.ui.reader

/**
 * 段落文本查询：返回段落 index 对应的 trim 后文本，
 * 越界时返回空串。
 */
internal class ParagraphTextAt(private val paragraphs: List<String>) : (Int) -> String {
    /**
     * A negative or out-of-range index yields "", as does a whitespace-only paragraph.
     */
    override fun invoke(i: Int): String = paragraphs.getOrNull(i)?.trim().orEmpty()
}
