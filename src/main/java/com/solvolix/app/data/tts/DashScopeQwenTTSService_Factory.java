/*
 * Builds DashScopeQwenTTSService objects from an Android Context and an OkHttpClient. Both arrive
 * as Providers, get resolves the context first and then the client, and newInstance passes them to
 * the service constructor.
 */
package com.solvolix.app.data.tts;

import android.content.Context;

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
public final class DashScopeQwenTTSService_Factory implements Factory<DashScopeQwenTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public DashScopeQwenTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  // Each call asks both providers again and returns a new service, so services share one
  // OkHttpClient only if that provider returns the same client each time.
  @Override
  public DashScopeQwenTTSService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static DashScopeQwenTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new DashScopeQwenTTSService_Factory(contextProvider, httpClientProvider);
  }

  // Skips the providers for callers that already hold a Context and a client.
  public static DashScopeQwenTTSService newInstance(Context context, OkHttpClient httpClient) {
    return new DashScopeQwenTTSService(context, httpClient);
  }
}
