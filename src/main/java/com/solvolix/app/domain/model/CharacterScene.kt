package com.solvolix.app.domain.model

/**
 * 角色状态 -> prompt 关键词的单条配置。
 * periodCn 显示标签、sceneCn 显示标签，其余英文字段拼入 prompt。
 */
data class CharacterScene(
    val periodCn: String = "",
    val sceneCn: String = "",
    val settingEn: String = "",
    val actionEn: String = "",
    val clothingEn: String = "",
    val ageEn: String = "",
)
