/*
 * Holds one batch synthesis request; in synthesizeBatch, a null voice or a seed of zero or less
 * keeps the shared config's value.
 */
package com.solvolix.app.domain.tts

data class TTSSynthesisRequest(
    val text: String,
    val voice: String? = null,
    val seed: Int = 0
)
