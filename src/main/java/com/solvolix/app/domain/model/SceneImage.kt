package com.solvolix.app.domain.model

/** One illustration generated for a selected span of chapter text. */
data class SceneImage(
    val id: String,
    val bookId: String,
    val chapterIndex: Int,
    val sourceText: String,        // the passage that was selected
    val filePath: String,          // path of the saved image
    val prompt: String,            // the image prompt that was used
    val seed: Int,                 // seed that produced the image
    val createdAt: Long,
    val sceneAnalysis: String = "", // visual analysis of the scene; empty when absent
)
