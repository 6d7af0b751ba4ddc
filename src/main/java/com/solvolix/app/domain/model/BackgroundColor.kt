/*
 * Holds five preset background colours as ARGB integers and finds one by its integer value.
 */
package com.solvolix.app.domain.model

/**
 * 预设背景颜色
 */
enum class BackgroundColor(val colorValue: Int) {
    WHITE(0xFFFFFFFF.toInt()),
    SEPIA(0xFFF4ECD8.toInt()),
    JADE(0xFFEDF2E8.toInt()),
    BLUSH(0xFFF7EFE8.toInt()),
    NIGHT(0xFF1E1E1E.toInt());
    
    companion object {
        fun fromValue(value: Int): BackgroundColor {
            // Any integer matching no entry falls back to WHITE instead of throwing.
            return entries.find { it.colorValue == value } ?: WHITE
        }
    }
}
