/*
 * Creates TencentTTSService objects from an Android Context and an OkHttpClient. The factory holds
 * one Provider for each; get fetches the context and then the client, and newInstance hands both
 * to the service constructor.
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
public final class TencentTTSService_Factory implements Factory<TencentTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public TencentTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public TencentTTSService get() {
    // A new service is built on every call, and whether services share one client depends only on
    // what the client provider returns.
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static TencentTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new TencentTTSService_Factory(contextProvider, httpClientProvider);
  }

  // Builds the service directly from values the caller already holds, bypassing both providers.
  public static TencentTTSService newInstance(Context context, OkHttpClient httpClient) {
    return new TencentTTSService(context, httpClient);
  }
}
