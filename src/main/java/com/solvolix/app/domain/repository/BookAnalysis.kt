package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.Character

/**
 * One-shot book analysis: characters, summary, highlights, and per-character cover prompts.
 */
data class BookAnalysis(
    val characters: List<Character>,
    val summary: String,
    val highlights: String,
    val coverPrompts: List<String>
)
