/*
 * Builds FasterQwenTTSService objects from an Android Context and an OkHttpClient, each held as a
 * Provider. get resolves the context and then the client, and newInstance forwards both to the
 * service constructor.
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
public final class FasterQwenTTSService_Factory implements Factory<FasterQwenTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  // Nothing is fetched here because the providers are only stored, so every dependency lookup
  // waits until a call to get.
  public FasterQwenTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public FasterQwenTTSService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static FasterQwenTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new FasterQwenTTSService_Factory(contextProvider, httpClientProvider);
  }

  // Static entry point for callers that already hold a Context and a client and want the service
  // without providers.
  public static FasterQwenTTSService newInstance(Context context, OkHttpClient httpClient) {
    return new FasterQwenTTSService(context, httpClient);
  }
}
