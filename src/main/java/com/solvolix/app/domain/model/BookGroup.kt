package com.solvolix.app.domain.model

/**
 * 书籍分组领域模型
 *
 * @property id 分组唯一标识符
 * @property name 分组名称
 * @property sortOrder 排序顺序
 * @property createdAt 创建时间戳
 */
data class BookGroup(
    val id: String,
    val name: String,
    val sortOrder: Int,
    val createdAt: Long
)
