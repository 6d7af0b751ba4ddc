/*
 * Builds MacImageService objects for dependency injection. The constructor stores three providers,
 * and each get() call asks them for a Context, an OkHttpClient and an OpenAIImageService, then
 * passes them to newInstance, which calls the service constructor. create wraps a set of providers
 * in a factory, while newInstance builds the service directly from dependencies the caller already
 * holds.
 */
package com.solvolix.app.data.ai;

import android.content.Context;

import com.solvolix.app.data.image.OpenAIImageService;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MacImageService_Factory implements Factory<MacImageService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<OpenAIImageService> openAIImageServiceProvider;

  public MacImageService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<OpenAIImageService> openAIImageServiceProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
    this.openAIImageServiceProvider = openAIImageServiceProvider;
  }

  @Override
  public MacImageService get() {
    // The providers are read at get() time, not in the constructor, so each call receives whatever
    // they supply at that moment. The argument order must match the MacImageService constructor.
    return newInstance(contextProvider.get(), httpClientProvider.get(), openAIImageServiceProvider.get());
  }

  public static MacImageService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider,
      Provider<OpenAIImageService> openAIImageServiceProvider) {
    return new MacImageService_Factory(contextProvider, httpClientProvider, openAIImageServiceProvider);
  }

  public static MacImageService newInstance(Context context, OkHttpClient httpClient,
      OpenAIImageService openAIImageService) {
    return new MacImageService(context, httpClient, openAIImageService);
  }
}
