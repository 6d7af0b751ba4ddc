package com.solvolix.app.domain.model

/**
 * 书籍文件格式枚举
 * 定义应用支持的电子书格式
 */
enum class BookFormat {
    /**
     * EPUB电子书格式
     */
    EPUB,
    
    /**
     * 纯文本格式
     */
    TXT,
    
    /**
     * Amazon Kindle MOBI格式
     */
    MOBI,
    
    /**
     * Amazon Kindle AZW格式
     */
    AZW,
    
    /**
     * Amazon Kindle AZW3格式 (KF8)
     */
    AZW3;
    
    companion object {
        /**
         * 从字符串转换为BookFormat枚举
         * 
         * @param value 格式字符串（不区分大小写）
         * @return 对应的BookFormat枚举值
         * @throws IllegalArgumentException 如果格式不支持
         */
        fun fromString(value: String): BookFormat {
            return when (value.uppercase()) {
                "EPUB" -> EPUB
                "TXT" -> TXT
                "MOBI" -> MOBI
                "AZW" -> AZW
                "AZW3" -> AZW3
                else -> throw IllegalArgumentException("未知的书籍格式: $value")
            }
        }
        
        /**
         * 所有Kindle格式
         */
        val kindleFormats: Set<BookFormat> = setOf(MOBI, AZW, AZW3)
    }
}
