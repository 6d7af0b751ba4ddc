/*
 * Room table of images for a book chapter, each holding the source text excerpt it depicts, its
 * file path and prompt, and optional analysis and seed.
 */
package com.solvolix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scene_images")
data class SceneImageEntity(
    @PrimaryKey
    val id: String,
    val bookId: String,
    val chapterIndex: Int,
    val sourceText: String,         // 场景描述片段
    val filePath: String,
    val prompt: String,
    val sceneAnalysis: String = "",
    val seed: Int = 0,
    val createdAt: Long
)
