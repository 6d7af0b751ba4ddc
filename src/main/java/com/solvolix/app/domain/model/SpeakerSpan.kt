package com.solvolix.app.domain.model

/** One span of text attributed to a speaker (or to 旁白 for narration). */
data class SpeakerSpan(
    val speaker: String,        // character name, or "旁白" for narration
    val text: String,
    val gender: String? = null, // the speaker's gender, when known
)

// Curly open-quote → matching close-quote. ASCII `"` / `'` are not paired.
private val QUOTE_OPEN_TO_CLOSE = mapOf(
    '「' to '」',
    '『' to '』',
    '“' to '”',
    '‘' to '’',
)

// Sentence-ending punctuation (CJK + ASCII) — what marks a quoted span as dialogue
// rather than a stray inline quote.
private val SENTENCE_END_CHARS = "。！？!?….~—".toCharArray()

// Set of every char we treat as a quote mark — used by [coerceNarration] to tell
// dialogue spans from narration.
private val DIALOGUE_QUOTE_CHARS = (QUOTE_OPEN_TO_CLOSE.keys + QUOTE_OPEN_TO_CLOSE.values).toCharArray()

/**
 * A quoted span is treated as dialogue only when its content looks spoken (long
 * enough or ends with sentence punctuation) — so a short citation like 「自爆卡」
 * stays in narration instead of becoming a fake "dialogue line".
 */
private fun looksLikeSpeech(inner: String): Boolean {
    val s = inner.trim()
    // The check runs after trimming. 「自爆卡」 has 3 chars and no ending mark, so it stays narration.
    if (s.length >= 8) return true
    return s.any { it in SENTENCE_END_CHARS }
}

/**
 * Strict-narration cleanup: any [SpeakerSpan] that isn't 旁白 and contains no
 * quote chars (「」『』“”‘’) gets coerced into 旁白, since text without any
 * quote mark can't be somebody's spoken line.
 */
fun coerceNarration(spans: List<SpeakerSpan>): List<SpeakerSpan> =
    spans.map { span ->
        if (span.speaker == "旁白") span
        else if (span.text.none { it in DIALOGUE_QUOTE_CHARS }) span.copy(speaker = "旁白")
        else span
    }

/**
 * Split narration into alternating narrator / dialogue spans by quote-pairing. A dialogue
 * span is only emitted when its content reads like actual speech (see [looksLikeSpeech]).
 * Returns empty list for empty input. A trailing unmatched open quote is treated as
 * narration to avoid swallowing prose until EOF.
 */
fun splitByQuotes(text: String): List<SpeakerSpan> {
    val spans = mutableListOf<SpeakerSpan>()
    val narration = StringBuilder()

    fun flushNarration() {
        if (narration.isNotEmpty()) {
            spans += SpeakerSpan("旁白", narration.toString())
            // Clear the buffer so its text isn't repeated in the next narration span.
            narration.setLength(0)
        }
    }

    var i = 0
    while (i < text.length) {
        val c = text[i]
        val close = QUOTE_OPEN_TO_CLOSE[c]
        if (close == null) {
            // Not an open-quote char — goes straight into narration buffer.
            narration.append(c)
            i++
            continue
        }
        // Char is a potential open-quote — look for its matching close.
        val end = text.indexOf(close, startIndex = i + 1)
        if (end < 0) {
            // No close → treat remainder as narration (don't swallow prose).
            narration.append(text.substring(i))
            break
        }
        // Content keeps both quote marks and inner drops them. For 「你好吗？」 at i = 0, end = 5, so
        // content is 0..5 and inner is 1..4.
        val content = text.substring(i, end + 1)
        val inner = text.substring(i + 1, end)
        if (looksLikeSpeech(inner)) {
            // Flush first so buffered narration lands before this dialogue span and the original
            // text order is kept.
            flushNarration()
            spans += SpeakerSpan("", content) // speaker left blank
        } else {
            // Short quoted term → keep as narration, quotes and all.
            narration.append(content)
        }
        // Resume after the close mark, so a quote of the same kind nested inside ends at its first
        // close.
        i = end + 1
    }
    // This also emits the unmatched-quote remainder appended before the break.
    flushNarration()
    return spans
}
