/*
 * Converts book and reading-progress records between their storage entities and domain models.
 * Every field is copied unchanged except the book format, which the entity holds as a string and
 * the domain model as a BookFormat.
 */
package com.solvolix.app.data.mapper

import com.solvolix.app.data.local.entity.BookEntity
import com.solvolix.app.data.local.entity.ProgressEntity
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.ReadingProgress

/**
 * The format string is parsed with BookFormat.fromString, so what an unknown or malformed value
 * becomes is decided there, not here.
 */
fun BookEntity.toDomain(): Book {
    return Book(
        id = id,
        title = title,
        author = author,
        coverPath = coverPath,
        filePath = filePath,
        format = BookFormat.fromString(format),
        addedDate = addedDate,
        lastReadDate = lastReadDate,
        summary = summary,
        highlights = highlights,
        groupId = groupId
    )
}

/**
 * The format is written as the enum constant's name, so a round trip relies on fromString
 * accepting that name.
 */
fun Book.toEntity(): BookEntity {
    return BookEntity(
        id = id,
        title = title,
        author = author,
        coverPath = coverPath,
        filePath = filePath,
        format = format.name,
        addedDate = addedDate,
        lastReadDate = lastReadDate,
        summary = summary,
        highlights = highlights,
        groupId = groupId
    )
}

/**
 * Both progress mappers copy all seven fields unchanged in each direction.
 */
fun ProgressEntity.toDomain(): ReadingProgress {
    return ReadingProgress(
        bookId = bookId,
        chapterIndex = chapterIndex,
        pageOffset = pageOffset,
        pageInChapter = pageInChapter,
        lastUpdated = lastUpdated,
        totalReadingTimeMs = totalReadingTimeMs,
        completedAt = completedAt
    )
}

fun ReadingProgress.toEntity(): ProgressEntity {
    return ProgressEntity(
        bookId = bookId,
        chapterIndex = chapterIndex,
        pageOffset = pageOffset,
        pageInChapter = pageInChapter,
        lastUpdated = lastUpdated,
        totalReadingTimeMs = totalReadingTimeMs,
        completedAt = completedAt
    )
}
