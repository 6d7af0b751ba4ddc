package com.solvolix.app.domain.model

/** 阅读器正文水平对齐。 */
enum class ReaderTextAlignment { START, JUSTIFY }
