/*
 * Supplies OpenAICompatTTSService objects that need an Android Context and an OkHttpClient. Both
 * are kept as Providers and resolved on every get call, context first, then passed through
 * newInstance to the service constructor.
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
public final class OpenAICompatTTSService_Factory implements Factory<OpenAICompatTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  // Storing the providers instead of their values defers creating the context and client until a
  // service is actually requested.
  public OpenAICompatTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public OpenAICompatTTSService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static OpenAICompatTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new OpenAICompatTTSService_Factory(contextProvider, httpClientProvider);
  }

  // Static so callers that already have a Context and a client can build the service without this
  // factory.
  public static OpenAICompatTTSService newInstance(Context context, OkHttpClient httpClient) {
    return new OpenAICompatTTSService(context, httpClient);
  }
}
