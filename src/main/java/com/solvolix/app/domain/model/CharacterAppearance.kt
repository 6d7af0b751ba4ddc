/*
 * Free-text appearance fields; each defaults to empty, so any subset may be filled.
 */
package com.solvolix.app.domain.model

data class CharacterAppearance(
    val face: String = "",
    val hair: String = "",
    val body: String = "",
    val notableMarks: String = "",
    val era: String = "",
    val age: String = "",
    val clothing: String = "",
)
