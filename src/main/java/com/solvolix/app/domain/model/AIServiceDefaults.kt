package com.solvolix.app.domain.model

/**
 * Normalises the home-server URLs of [AIServiceSettings] on save and on read. A URL the user
 * entered (e.g. `http://127.0.0.1:8080`) is kept as it is, only trimmed; a blank one takes the
 * default from [AIServiceSettings].
 */
object AIServiceDefaults {
    fun normalizeLlmUrl(url: String): String = url.trim().ifBlank { AIServiceSettings().llmBaseUrl }

    fun normalizeImageUrl(url: String): String = url.trim().ifBlank { AIServiceSettings().imageBaseUrl }

    fun normalizeTtsUrl(url: String): String = url.trim().ifBlank { AIServiceSettings().ttsBaseUrl }
}
