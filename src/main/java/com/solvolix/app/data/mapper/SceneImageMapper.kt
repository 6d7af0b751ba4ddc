/*
 * Copies scene image records field for field between the storage entity and the domain model, in
 * both directions, with no conversion of any value.
 */
package com.solvolix.app.data.mapper

import com.solvolix.app.data.local.entity.SceneImageEntity
import com.solvolix.app.domain.model.SceneImage

fun SceneImageEntity.toDomain(): SceneImage {
    return SceneImage(
        id = id,
        bookId = bookId,
        chapterIndex = chapterIndex,
        sourceText = sourceText,
        filePath = filePath,
        prompt = prompt,
        seed = seed,
        createdAt = createdAt,
        sceneAnalysis = sceneAnalysis
    )
}

fun SceneImage.toEntity(): SceneImageEntity {
    return SceneImageEntity(
        id = id,
        bookId = bookId,
        chapterIndex = chapterIndex,
        sourceText = sourceText,
        filePath = filePath,
        prompt = prompt,
        sceneAnalysis = sceneAnalysis,
        seed = seed,
        createdAt = createdAt
    )
}
