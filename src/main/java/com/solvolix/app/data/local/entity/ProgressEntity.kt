/*
 * Room table holding at most one reading position per book, since bookId is the key; completedAt
 * stays null until set.
 */
package com.solvolix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey
    val bookId: String,
    val chapterIndex: Int,
    val pageOffset: Int,
    val pageInChapter: Int = 0,
    val lastUpdated: Long,
    val totalReadingTimeMs: Long = 0L,
    val completedAt: Long? = null
)
