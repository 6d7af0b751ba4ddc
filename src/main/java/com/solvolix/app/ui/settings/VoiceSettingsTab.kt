package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.tts.getVoiceByIdForProvider
import com.solvolix.app.domain.tts.getVoiceCategoriesForProvider
import com.solvolix.app.domain.tts.getVoicesByCategoryForProvider

private val ttsProviderOptions = listOf(
    TTSProvider.FASTER_QWEN to "本机 Faster Qwen3-TTS",
    TTSProvider.MAC_TTS to "本机 TTS",
    TTSProvider.DASHSCOPE_QWEN to "阿里云百炼 Qwen",
    TTSProvider.EDGE_TTS to "Edge TTS",
    TTSProvider.OPENAI_COMPAT to "OpenAI 兼容",
)

/** 语音分页：服务、音色（按分类）、语速音量、密钥与地址、逐角色朗读与旁白音色、试听与保存。 */
@Composable
internal fun VoiceSettingsTab(viewModel: SettingsViewModel) {
    val config by viewModel.ttsConfig.collectAsState()
    val settings by viewModel.aiServiceSettings.collectAsState()
    val testStatus by viewModel.ttsTestStatus.collectAsState()
    val showPassword = remember { mutableStateOf(false) }
    var testText by remember { mutableStateOf("你好，这是语音合成测试。") }
    val provider = config.provider
    val isQwen = provider == TTSProvider.FASTER_QWEN || provider == TTSProvider.DASHSCOPE_QWEN

    Column {
        SectionTitle("语音服务")
        ChoiceChips(ttsProviderOptions, provider) { viewModel.updateTTSProvider(it) }
        when (provider) {
            TTSProvider.FASTER_QWEN -> SettingField("TTS 服务地址", config.qwenServiceUrl, { viewModel.updateQwenServiceUrl(it) })
            TTSProvider.MAC_TTS -> SettingField("本机 TTS 地址", settings.ttsBaseUrl, { viewModel.updateAITtsUrl(it) })
            TTSProvider.OPENAI_COMPAT -> {
                SettingField("服务地址", config.extBaseUrl, { viewModel.updateTTSExtBaseUrl(it) })
                SettingField("模型", config.extModel, { viewModel.updateTTSExtModel(it) })
                SettingField("语音名", config.extVoice, { viewModel.updateTTSExtVoice(it) })
            }
            else -> Unit
        }
        if (provider == TTSProvider.DASHSCOPE_QWEN || provider == TTSProvider.OPENAI_COMPAT) {
            SettingField("API Key", config.apiKey, { viewModel.updateTTSApiKey(it) }, hidden = !showPassword.value) {
                TextButton(onClick = { showPassword.value = !showPassword.value }) { ApiKeyPasswordToggleLabel(showPassword)(this) }
            }
        }

        val categories = getVoiceCategoriesForProvider(provider)
        if (categories.isNotEmpty()) {
            var category by remember(provider) {
                mutableStateOf(getVoiceByIdForProvider(config.voice, provider)?.category ?: categories.first())
            }
            SectionTitle("音色")
            ChoiceChips(categories.map { it to it.displayName }, category) { category = it }
            ChoiceChips(
                getVoicesByCategoryForProvider(category, provider).map { it.id to it.name },
                config.voice
            ) { viewModel.updateTTSVoice(it) }
            getVoiceByIdForProvider(config.voice, provider)?.let { Text(it.description, modifier = Modifier.padding(vertical = 4.dp)) }
        }

        LabeledSlider("语速", "%.1f".format(config.speed), config.speed, 0.5f..2.0f, 14) { viewModel.updateTTSSpeed(it) }
        LabeledSlider("音量", "${(config.volume * 100).toInt()}%", config.volume, 0f..1f, 9) { viewModel.updateTTSVolume(it) }

        if (isQwen) {
            Divider(modifier = Modifier.padding(vertical = 8.dp))
            SwitchRow("逐角色朗读（旁白与角色分开配音）", config.perCharacterNarration) { viewModel.updatePerCharacterNarration(it) }
            if (config.perCharacterNarration) {
                SettingField("旁白音色描述", config.narratorVoice, { viewModel.updateNarratorVoice(it) })
                ActionRow {
                    OutlinedButton(onClick = { viewModel.previewNarratorVoice() }) { Text("试听旁白") }
                    OutlinedButton(onClick = { viewModel.rerollNarratorSeed() }) { Text("重新随机") }
                }
                Text("旁白种子：${config.narratorSeed}")
            }
        }

        Divider(modifier = Modifier.padding(vertical = 8.dp))
        SettingField("试听文本", testText, { testText = it })
        ActionRow {
            OutlinedButton(onClick = { viewModel.testTTSConfig(testText) }) { Text("测试语音") }
            Button(onClick = {
                viewModel.saveTTSConfig()
                if (provider == TTSProvider.MAC_TTS) viewModel.saveAIServiceSettings()
            }) { Text("保存配置") }
        }
        StatusLine(testStatus)
    }
}
