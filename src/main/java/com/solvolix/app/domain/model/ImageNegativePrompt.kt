/*
 * Builds the negative prompt for image generation from a style string. The quality terms are
 * always kept. The realism terms, which push away illustration, anime and render looks, are
 * appended after a comma only when a keyword check judges the style realistic.
 */
package com.solvolix.app.domain.model

/** 画质负向:低质 / 解剖瑕疵 / 干扰元素。 */
const val IMAGE_QUALITY_NEG = "low quality, deformed, bad anatomy, extra limbs, text, watermark, logo, signature"

/** 真实主义负向:插画 / 动画 / 3D / CG 等风格,整段拼到负向末尾。 */
const val IMAGE_REALISM_NEG = "illustration, drawing, painting, sketch, anime, cartoon, comic, manga, 3d render, cgi, render, octane, unreal, videogame, doll, figurine, plastic skin, cel shading, stylized, flat color, watercolor, oil painting"

/** 风格是否偏真实主义(关键词命中即判真实;其余一律按插画处理)。 */
fun imageStyleIsRealistic(style: String): Boolean {
    if (style.isBlank()) return true // 未设风格按真实主义处理
    // The lowercase copy is used only for the English keywords, so "Photo Realism" matches through
    // "photo"; the Chinese keywords are checked on the original string.
    val s = style.lowercase()
    return style.contains("写实") || style.contains("摄影") ||
        style.contains("真实") || style.contains("照片") ||
        s.contains("realistic") || s.contains("photo") || s.contains("photograph")
}

/** 推导负向提示词:画质相关一律保留;真实主义行按风格挑选。 */
fun imageNegativeFor(style: String): String =
    if (imageStyleIsRealistic(style)) "$IMAGE_QUALITY_NEG, $IMAGE_REALISM_NEG"
    else IMAGE_QUALITY_NEG
