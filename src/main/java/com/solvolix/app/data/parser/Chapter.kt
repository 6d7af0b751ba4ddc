/*
 * One chapter of a parsed book: its index, title and text.
 */
package com.solvolix.app.data.parser

data class Chapter(
    val index: Int,
    val title: String,
    val content: String
)
