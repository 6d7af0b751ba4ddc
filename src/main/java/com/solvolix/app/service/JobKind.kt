package com.solvolix.app.service

/** Тип мак-AI-операции над книгой. */
enum class JobKind {
    /** Полный анализ книги. */
    ANALYZE,
    /** Недостающие картинки сцен. */
    IMAGES,
    /** Недостающие голоса. */
    VOICES,
    /** Атрибуция текста. */
    ATTRIBUTE,
    /** Все операции над книгой. */
    ALL,
    /** Атрибуция всей книги. */
    ATTRIBUTE_BOOK,
    /** Генерация голосов для всей книги. */
    PREGEN_VOICE_BOOK,
    /** Картинка конкретной сцены. */
    SCENE_IMAGE,
    /** Обложка книги. */
    BOOK_COVER,
}
