package com.solvolix.app.domain.model

/** One span of text attributed to a speaker (or to 旁白 for narration). */
data class SpeakerSpan(
    val speaker: String,        // character name, or "旁白" for narration
    val text: String,
    val gender: String? = null, // the speaker's gender, when known
)
