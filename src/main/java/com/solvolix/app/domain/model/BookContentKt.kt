@file:JvmName("BookContentKt")

package com.solvolix.app.domain.model

const val READER_IMAGE_MARKER = "\u0001IMG\u0001"

/** 判断文本是否以图片标记开头 */
fun String.isReaderImageMarker(): Boolean = startsWith(READER_IMAGE_MARKER)

/** 去掉图片标记后得到图片路径 */
fun String.readerImagePath(): String = removePrefix(READER_IMAGE_MARKER).trim()
