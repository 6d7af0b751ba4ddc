/*
 * Room row for one character in a book, with appearance and personality stored as JSON text and
 * voice fields defaulting to empty and zero.
 */
package com.solvolix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows in character_images point at this id with cascade delete, so deleting a character also
 * deletes its images.
 */
@Entity(tableName = "characters")
data class CharacterEntity(
    @PrimaryKey
    val id: String,
    val bookId: String,
    val name: String,
    val role: String,
    val appearanceJson: String,     // 外貌
    val personalityJson: String,
    val visualAnchor: String,       // 视觉锚点（保持角色一致的关键词）
    val voice: String = "",          // 角色声音描述
    val voiceSeed: Int = 0,         // 声音种子
    val createdAt: Long,
    val importance: Int = 1          // 重要性
)
