/*
 * Supplies OpenAIImageService objects for injection. get() reads a Context and an OkHttpClient
 * from the stored providers on each call and passes them to newInstance, which calls the service
 * constructor. create builds the factory from providers, and newInstance builds the service from
 * dependencies the caller already has.
 */
package com.solvolix.app.data.image;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class OpenAIImageService_Factory implements Factory<OpenAIImageService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public OpenAIImageService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public OpenAIImageService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static OpenAIImageService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new OpenAIImageService_Factory(contextProvider, httpClientProvider);
  }

  public static OpenAIImageService newInstance(Context context, OkHttpClient httpClient) {
    return new OpenAIImageService(context, httpClient);
  }
}
