/*
 * Builds MacTTSService objects for injection from three providers: a Context, an OkHttpClient and
 * a SettingsRepository. get() asks each provider for a value on every call and forwards the three
 * values to newInstance, the single place that calls the service constructor. create and the
 * public constructor only store the providers, so nothing is resolved until get() runs.
 */
package com.solvolix.app.data.ai;

import android.content.Context;

import com.solvolix.app.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MacTTSService_Factory implements Factory<MacTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public MacTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public MacTTSService get() {
    // The values are passed in the order of the MacTTSService constructor. Swapping two arguments
    // of the same type would still compile, so the order must be kept in step with that
    // constructor.
    return newInstance(contextProvider.get(), httpClientProvider.get(), settingsRepositoryProvider.get());
  }

  public static MacTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new MacTTSService_Factory(contextProvider, httpClientProvider, settingsRepositoryProvider);
  }

  public static MacTTSService newInstance(Context context, OkHttpClient httpClient,
      SettingsRepository settingsRepository) {
    return new MacTTSService(context, httpClient, settingsRepository);
  }
}
