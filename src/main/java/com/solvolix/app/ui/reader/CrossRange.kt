package com.solvolix.app.ui.reader

/**
 * 拖动选择的范围，可跨段落：从 (startPara, startChar) 到 (endPara, endChar)，按拖动方向记录，未排序。
 */
data class CrossRange(
    val startPara: Int,
    val startChar: Int,
    val endPara: Int,
    val endChar: Int,
)
