package com.solvolix.app.domain.model

/** 阅读模式。 */
enum class ReadingMode { SCROLL, PAGE }
