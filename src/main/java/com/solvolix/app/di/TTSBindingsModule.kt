/*
 * Wires read-aloud. TTSService resolves to DispatchingTTSService, and one TTSController is built
 * by hand from the application context, that service and the settings repository. Because the
 * controller is built by hand, any new dependency must be added to this provider.
 */
package com.solvolix.app.di

import android.content.Context
import com.solvolix.app.data.tts.DispatchingTTSService
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSService
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * TTS bindings: the service picked by provider, and the one read-aloud controller. Kept apart from
 * [TTSModule] (the HTTP client).
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class TTSBindingsModule {

    @Binds
    @Singleton
    abstract fun bindTTSService(impl: DispatchingTTSService): TTSService

    companion object {
        /**
         * Singleton scope means the controller injected into TTSPlaybackService is the same one
         * that started playback.
         */
        @Provides
        @Singleton
        fun provideTTSController(
            @ApplicationContext context: Context,
            ttsService: TTSService,
            settingsRepository: SettingsRepository
        ): TTSController = TTSController(context, ttsService, settingsRepository)
    }
}
