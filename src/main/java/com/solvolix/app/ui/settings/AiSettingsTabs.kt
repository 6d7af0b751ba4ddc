/*
 * Renders the two AI settings pages, one for the language model and one for image generation, both
 * reading and writing through SettingsViewModel. Each page collects the current settings as
 * Compose state, picks a provider with the shared providerOptions chips, and then shows either
 * external-service fields or local-service fields. Edits go to the matching update method on the
 * view model as they happen, and a Save button calls the save methods. A prompt field and a test
 * button run a test through the view model, and its status and its reply or image are shown below.
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvolix.app.domain.model.AiProviderMode
import com.solvolix.app.domain.model.ExternalLlmProfile
import java.io.File

/**
 * Value-to-label pairs for the provider chips, shared by both tabs.
 */
private val providerOptions = listOf(AiProviderMode.HOME to "本机服务", AiProviderMode.OPENAI_COMPAT to "OpenAI 兼容")

/** 大模型分页：服务来源、地址/模型/密钥、异步任务、分析字数、网关 Token，以及连接测试。 */
@Composable
internal fun LlmSettingsTab(viewModel: SettingsViewModel) {
    val settings by viewModel.aiServiceSettings.collectAsState()
    val testStatus by viewModel.llmTestStatus.collectAsState()
    val reply by viewModel.llmTestResponse.collectAsState()
    // The visibility toggles and the test prompt are remembered only while this tab stays
    // composed; they are not saved with the settings.
    val showLlmApiKey = remember { mutableStateOf(false) }
    val showToken = remember { mutableStateOf(false) }
    var prompt by remember { mutableStateOf("用一句话回复：你好") }

    Column {
        SectionTitle("服务来源")
        ChoiceChips(providerOptions, settings.llmProvider) { viewModel.updateAILlmProvider(it) }
        // External mode edits the fields of the selected profile through the selectedExternal
        // getters, while the other branch edits the local service fields. Only one branch shows at
        // a time, so both API Key fields share one toggle.
        if (settings.llmIsExternal()) {
            SectionTitle("供应商")
            ChoiceChips(
                listOf(ExternalLlmProfile.QWEN to "通义千问", ExternalLlmProfile.GPT to "GPT", ExternalLlmProfile.CUSTOM to "自定义"),
                settings.llmExternalProfile
            ) { viewModel.updateAILlmExternalProfile(it) }
            SettingField("服务地址", settings.selectedExternalLlmBaseUrl(), { viewModel.updateAILlmExtUrl(it) })
            SettingField("模型", settings.selectedExternalLlmModel(), { viewModel.updateAILlmExtModel(it) })
            SettingField("API Key", settings.selectedExternalLlmApiKey(), { viewModel.updateAILlmExtApiKey(it) }, hidden = !showLlmApiKey.value) {
                TextButton(onClick = { showLlmApiKey.value = !showLlmApiKey.value }) { AiServiceSettingsVisibilityLabel(showLlmApiKey)(this) }
            }
        } else {
            SettingField("LLM 服务地址", settings.llmBaseUrl, { viewModel.updateAILlmUrl(it) })
            SettingField("模型", settings.llmModel, { viewModel.updateAILlmModel(it) })
            SettingField("API Key", settings.llmApiKey, { viewModel.updateAILlmApiKey(it) }, hidden = !showLlmApiKey.value) {
                TextButton(onClick = { showLlmApiKey.value = !showLlmApiKey.value }) { AiServiceSettingsVisibilityLabel(showLlmApiKey)(this) }
            }
            // Async jobs and the gateway token appear only outside external mode.
            SwitchRow("异步任务（后台排队，断线不丢）", settings.llmAsyncJobs) { viewModel.updateAILlmAsyncJobs(it) }
            SettingField("网关 Token", settings.token, { viewModel.updateAIToken(it) }, hidden = !showToken.value) {
                TextButton(onClick = { showToken.value = !showToken.value }) { AiServiceTokenVisibilityLabel(showToken)(this) }
            }
        }
        // Text that is not a whole number is ignored, so no update is sent for it.
        NumberField("角色分析最大字数", settings.analysisMaxChars.toString()) { text ->
            text.toIntOrNull()?.let { viewModel.updateAIAnalysisMaxChars(it) }
        }
        Divider(modifier = Modifier.padding(vertical = 8.dp))
        SettingField("测试提示词", prompt, { prompt = it })
        ActionRow {
            OutlinedButton(onClick = { viewModel.testAILlm(prompt) }) { Text("测试 LLM") }
            Button(onClick = { viewModel.saveAIServiceSettings() }) { Text("保存") }
        }
        StatusLine(testStatus)
        // The reply line appears only once the test has returned non-blank text.
        if (reply.isNotBlank()) Text("回复：$reply", modifier = Modifier.padding(vertical = 4.dp))
    }
}

/** 生图分页：服务来源、尺寸/步数/CFG/画风/密钥、外部模型参数、本机模式与生图测试。 */
@Composable
internal fun ImageSettingsTab(viewModel: SettingsViewModel) {
    val settings by viewModel.aiServiceSettings.collectAsState()
    val imageSettings by viewModel.imageGenerationSettings.collectAsState()
    val testStatus by viewModel.imageTestStatus.collectAsState()
    val imagePath by viewModel.imageTestFilePath.collectAsState()
    val macMode by viewModel.macMode.collectAsState()
    val showPassword = remember { mutableStateOf(false) }
    var prompt by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Refreshes the local mode once when the tab enters composition; the Refresh button repeats
    // this on demand.
    LaunchedEffect(Unit) { viewModel.refreshMacMode() }

    Column {
        SectionTitle("服务来源")
        ChoiceChips(providerOptions, settings.imageProvider) { viewModel.updateAIImageProvider(it) }
        if (settings.imageIsExternal()) {
            SettingField("外部生图服务地址", settings.imageExtBaseUrl, { viewModel.updateAIImageExtUrl(it) })
            SettingField("模型", settings.imageExtModel, { viewModel.updateAIImageExtModel(it) })
            SettingField("API Key", settings.imageExtApiKey, { viewModel.updateAIImageExtApiKey(it) }, hidden = !showPassword.value) {
                TextButton(onClick = { showPassword.value = !showPassword.value }) { ApiKeyPasswordVisibilityLabel(showPassword)(this) }
            }
            SectionTitle("尺寸")
            // Each size option is a width-height pair, and the current pair is built from the
            // external settings. Choosing an option sends width and height as two separate
            // updates.
            ChoiceChips(
                listOf(Pair(1024, 1536) to "竖图 1024×1536", Pair(1536, 1024) to "横图 1536×1024", Pair(1024, 1024) to "方图 1024×1024"),
                Pair(imageSettings.externalWidth, imageSettings.externalHeight)
            ) { (w, h) ->
                viewModel.updateExternalImageWidth(w)
                viewModel.updateExternalImageHeight(h)
            }
            SectionTitle("质量")
            // For these options the value and its label are the same string.
            ChoiceChips(listOf("auto", "low", "medium", "high").map { it to it }, imageSettings.externalQuality) { viewModel.updateExternalImageQuality(it) }
            SectionTitle("背景")
            ChoiceChips(listOf("auto", "opaque", "transparent").map { it to it }, imageSettings.externalBackground) { viewModel.updateExternalImageBackground(it) }
            SectionTitle("输出格式")
            ChoiceChips(listOf("png", "jpeg", "webp").map { it to it }, imageSettings.externalOutputFormat) { viewModel.updateExternalImageOutputFormat(it) }
            SectionTitle("参考图保真度")
            ChoiceChips(listOf("low", "high").map { it to it }, imageSettings.externalInputFidelity) { viewModel.updateExternalImageInputFidelity(it) }
        } else {
            SettingField("生图服务地址", settings.imageBaseUrl, { viewModel.updateAIImageUrl(it) })
            SettingField("API Key", imageSettings.apiKey, { viewModel.updateImageApiKey(it) }, hidden = !showPassword.value) {
                TextButton(onClick = { showPassword.value = !showPassword.value }) { ApiKeyPasswordVisibilityLabel(showPassword)(this) }
            }
            // Input that cannot be parsed is dropped. CFG accepts a decimal, while the other three
            // accept only whole numbers.
            NumberField("宽度", imageSettings.width.toString()) { it.toIntOrNull()?.let(viewModel::updateImageWidth) }
            NumberField("高度", imageSettings.height.toString()) { it.toIntOrNull()?.let(viewModel::updateImageHeight) }
            NumberField("步数", imageSettings.steps.toString()) { it.toIntOrNull()?.let(viewModel::updateImageSteps) }
            NumberField("CFG", imageSettings.cfg.toString()) { it.toFloatOrNull()?.let(viewModel::updateImageCfg) }
            ActionRow {
                Text("本机模式：$macMode", modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = { viewModel.refreshMacMode() }) { Text("刷新") }
            }
        }
        // Art style sits outside the branch, so it can be edited in either provider mode.
        SettingField("画风", imageSettings.artStyle, { viewModel.updateImageArtStyle(it) })
        Divider(modifier = Modifier.padding(vertical = 8.dp))
        SettingField("测试提示词", prompt, { prompt = it })
        ActionRow {
            // The test image target is the file image_test in the app's cache directory.
            OutlinedButton(onClick = { viewModel.testAIImage(prompt, File(context.cacheDir, "image_test")) }) { Text("测试生图") }
            // Save writes the image generation settings first and then the shared AI service
            // settings, since this page edits both.
            Button(onClick = {
                viewModel.saveImageGenerationSettings()
                viewModel.saveAIServiceSettings()
            }) { Text("保存") }
        }
        StatusLine(testStatus)
        // Once a test image path exists, the image is loaded from that file and shown at full
        // width, at most 360 dp tall.
        imagePath?.let { path ->
            AsyncImage(
                model = File(path),
                contentDescription = "测试图片",
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)
            )
        }
    }
}
