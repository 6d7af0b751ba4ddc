/*
 * Room table of images per character, each tied to a book, a period and a scene, stored as a file
 * path with its prompt and seed.
 */
package com.solvolix.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The foreign key makes characterId match an existing CharacterEntity id. The three indices serve
 * queries filtered by character, book or period.
 */
@Entity(
    tableName = "character_images",
    foreignKeys = [
        ForeignKey(
            entity = CharacterEntity::class,
            parentColumns = ["id"],
            childColumns = ["characterId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("characterId"), Index("bookId"), Index("period")]
)
data class CharacterImageEntity(
    @PrimaryKey
    val id: String,
    val characterId: String,
    val bookId: String,
    val period: String,             // 时期
    val scene: String,              // 描述该照片场景
    val filePath: String,
    val prompt: String,
    val seed: Int,
    val createdAt: Long
)
