package com.solvolix.app.domain.model

/**
 * Equality covers every field, including createdAt, so otherwise identical characters created at
 * different times are not equal.
 */
data class Character(
    val id: String,
    val bookId: String,
    val name: String,
    val role: String,               // 主角 / 反派 / 配角 / 师父 / 龙 / 马 剑灵 etc
    val appearance: CharacterAppearance,
    val personality: List<String>,  // ["冷酷", "谨慎", "偏执"]
    val visualAnchor: String,       // 关键视觉锚点
    val voice: String = "",         // 音色描述（性别+音调+语速）
    val voiceSeed: Int = 0,         // 同角色稳定音色用
    val createdAt: Long,
    val importance: Int = 1,        // 1-5 星
)
