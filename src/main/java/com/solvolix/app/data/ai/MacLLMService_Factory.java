/*
 * Supplies MacLLMService objects through Dagger's Factory interface. Each get() call reads a
 * Context and an OkHttpClient from the stored providers and hands them to newInstance, which calls
 * the constructor. create builds the factory from providers, and newInstance builds the service
 * from ready dependencies.
 */
package com.solvolix.app.data.ai;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MacLLMService_Factory implements Factory<MacLLMService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public MacLLMService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public MacLLMService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static MacLLMService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new MacLLMService_Factory(contextProvider, httpClientProvider);
  }

  public static MacLLMService newInstance(Context context, OkHttpClient httpClient) {
    return new MacLLMService(context, httpClient);
  }
}
