package com.solvolix.app.domain.model

/**
 * 书籍领域模型
 * 代表用户在书架中管理的一本电子书
 * 
 * @property id 书籍唯一标识符
 * @property title 书籍标题
 * @property author 作者名称，可能为空
 * @property coverPath 封面图片路径，可能为空
 * @property filePath 电子书文件路径
 * @property format 电子书格式
 * @property addedDate 添加到书架的时间戳
 * @property lastReadDate 最后阅读时间戳，可能为空
 */
data class Book(
    val id: String,
    val title: String,
    val author: String?,
    val coverPath: String?,
    val filePath: String,
    val format: BookFormat,
    val addedDate: Long,
    val lastReadDate: Long?,
    val summary: String = "",
    val highlights: String = "",
    val groupId: String? = null
)
