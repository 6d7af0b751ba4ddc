/*
 * Fixed set of voice groupings, each with a Chinese display label.
 */
package com.solvolix.app.domain.tts

enum class VoiceCategory(val displayName: String) {
    VOICE_ASSISTANT("语音助手"),
    SOCIAL("社交陪伴"),
    AUDIOBOOK("有声读物"),
    NEWS("新闻播报"),
    CUSTOMER_SERVICE("客服"),
    CHILD("儿童声音"),
    DIALECT("方言"),
    OVERSEAS("海外语言")
}
