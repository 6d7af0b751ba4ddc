/*
 * Holds image-generation options as two groups: the plain width, height, steps and cfg fields, and
 * the external-prefixed size and string options. normalized returns a cleaned copy, and
 * effectiveWidth and effectiveHeight choose which size pair applies.
 */
package com.solvolix.app.domain.model

data class ImageGenerationSettings(
    val apiKey: String = "",
    val width: Int = 512,
    val height: Int = 768,
    val steps: Int = 8,
    val cfg: Float = 1f,
    val artStyle: String = "",
    val externalWidth: Int = 1024,
    val externalHeight: Int = 1536,
    val externalQuality: String = "low",
    val externalBackground: String = "auto",
    val externalOutputFormat: String = "png",
    val externalInputFidelity: String = "high",
) {
    /**
     * Numbers are clamped to the nearest bound: width 2000 becomes 1536, steps 2 becomes 4, and
     * externalWidth 512 becomes 1024. Unknown option strings fall back to defaults. apiKey and
     * artStyle are passed through unchanged.
     */
    fun normalized(): ImageGenerationSettings {
        return copy(
            width = width.coerceIn(256, 1536),
            height = height.coerceIn(256, 1536),
            steps = steps.coerceIn(4, 30),
            cfg = cfg.coerceIn(0.5f, 8f),
            externalWidth = externalWidth.coerceIn(1024, 1536),
            externalHeight = externalHeight.coerceIn(1024, 1536),
            externalQuality = externalQuality.takeIf { it in setOf("auto", "low", "medium", "high") } ?: "low",
            externalBackground = externalBackground.takeIf { it in setOf("auto", "opaque", "transparent") } ?: "auto",
            externalOutputFormat = externalOutputFormat.takeIf { it in setOf("png", "jpeg", "webp") } ?: "png",
            externalInputFidelity = externalInputFidelity.takeIf { it in setOf("low", "high") } ?: "high",
        )
    }

    /**
     * Returns the stored value as is, so call normalized first if the value may be out of range.
     */
    fun effectiveWidth(isExternal: Boolean): Int = if (isExternal) externalWidth else width

    fun effectiveHeight(isExternal: Boolean): Int = if (isExternal) externalHeight else height
}
