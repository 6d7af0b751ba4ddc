/*
 * Ties one stored image file of a character in a book to its full prompt and seed.
 */
package com.solvolix.app.domain.model

data class CharacterImage(
    val id: String,
    val characterId: String,
    val bookId: String,
    val period: String,             // 时刻描述（少年/将帅/持剑/...）
    val scene: String,              // 场景预设关键词
    val filePath: String,
    val prompt: String,             // 完整 prompt
    val seed: Int,
    val createdAt: Long,
)
