/*
 * Builds SettingsViewModel instances for Dagger from four providers: the settings repository, the
 * TTS service, MacLLMService and MacImageService. Each get call asks every provider once and
 * passes the results to the constructor in a fixed order, so the view model receives whatever
 * those providers return at that moment.
 */
package com.solvolix.app.ui.settings;

import com.solvolix.app.data.ai.MacImageService;
import com.solvolix.app.data.ai.MacLLMService;
import com.solvolix.app.domain.repository.SettingsRepository;
import com.solvolix.app.domain.tts.TTSService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<TTSService> ttsServiceProvider;

  private final Provider<MacLLMService> macLLMServiceProvider;

  private final Provider<MacImageService> macImageServiceProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TTSService> ttsServiceProvider, Provider<MacLLMService> macLLMServiceProvider,
      Provider<MacImageService> macImageServiceProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ttsServiceProvider = ttsServiceProvider;
    this.macLLMServiceProvider = macLLMServiceProvider;
    this.macImageServiceProvider = macImageServiceProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Argument order must match the SettingsViewModel constructor, but the four dependencies have
    // distinct types, so a mismatch fails to compile rather than swapping values.
    return newInstance(settingsRepositoryProvider.get(), ttsServiceProvider.get(), macLLMServiceProvider.get(), macImageServiceProvider.get());
  }

  /**
   * Wraps the four providers without resolving any of them; their values are requested only later,
   * in get.
   */
  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TTSService> ttsServiceProvider, Provider<MacLLMService> macLLMServiceProvider,
      Provider<MacImageService> macImageServiceProvider) {
    return new SettingsViewModel_Factory(settingsRepositoryProvider, ttsServiceProvider, macLLMServiceProvider, macImageServiceProvider);
  }

  /**
   * Direct construction path for callers that already hold all four dependencies, bypassing the
   * providers.
   */
  public static SettingsViewModel newInstance(SettingsRepository settingsRepository,
      TTSService ttsService, MacLLMService macLLMService, MacImageService macImageService) {
    return new SettingsViewModel(settingsRepository, ttsService, macLLMService, macImageService);
  }
}
