/*
 * Declares per-book storage of generated scene images: observe them as a Flow, record one from a
 * file, or delete one by id.
 */
package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.SceneImage
import java.io.File
import kotlinx.coroutines.flow.Flow

/** Persistence for generated scene images, keyed by book. */
interface SceneImageRepository {
    fun sceneImagesFlow(bookId: String): Flow<List<SceneImage>>
    /**
     * Only sceneAnalysis has a default, so a caller that omits it must pass seed and file by name.
     */
    suspend fun recordSceneImage(
        bookId: String,
        chapterIndex: Int,
        sourceText: String,
        prompt: String,
        sceneAnalysis: String = "",
        seed: Int,
        file: File
    ): Result<SceneImage>
    suspend fun deleteSceneImage(imageId: String): Result<Unit>
}
