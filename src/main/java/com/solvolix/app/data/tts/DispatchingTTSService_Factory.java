/*
 * Builds DispatchingTTSService objects from an Android Context, an OkHttpClient and the
 * SettingsRepository. It follows the same pattern as the other TTS factories but adds a third
 * Provider. get resolves the three providers in order, and newInstance passes the results to the
 * service constructor.
 */
package com.solvolix.app.data.tts;

import android.content.Context;

import com.solvolix.app.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class DispatchingTTSService_Factory implements Factory<DispatchingTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  // The three providers are stored untouched, and none is called until get runs, so creating the
  // factory fetches no context, client or settings.
  public DispatchingTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public DispatchingTTSService get() {
    // Arguments evaluate left to right: the context, then the client, then the settings. If the
    // settings provider throws, the context and client have already been fetched, but no service
    // is built.
    return newInstance(contextProvider.get(), httpClientProvider.get(), settingsRepositoryProvider.get());
  }

  public static DispatchingTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new DispatchingTTSService_Factory(contextProvider, httpClientProvider, settingsRepositoryProvider);
  }

  public static DispatchingTTSService newInstance(Context context, OkHttpClient httpClient,
      SettingsRepository settingsRepository) {
    return new DispatchingTTSService(context, httpClient, settingsRepository);
  }
}
