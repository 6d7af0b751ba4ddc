/*
 * Data holder for a summary, highlights, cover paths and counts; omitted counts default to zero
 * and labels to an empty list.
 */
package com.solvolix.app.domain.usecase

data class BookInitResult(
    val summary: String,
    val highlights: String,
    val coverPaths: List<String>,
    val generatedCoverCount: Int = 0,
    val characterCount: Int = 0,
    val generatedImageCharacterCount: Int = 0,
    val completedLabels: List<String> = emptyList()
)
