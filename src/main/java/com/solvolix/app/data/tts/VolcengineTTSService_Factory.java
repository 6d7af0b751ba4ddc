/*
 * Produces VolcengineTTSService objects backed by an Android Context and an OkHttpClient. Both are
 * held as Providers; each get resolves the context and then the client, and newInstance passes
 * them on to the service constructor.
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
public final class VolcengineTTSService_Factory implements Factory<VolcengineTTSService> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  // Only records the providers; no context or client is fetched until get runs, so building the
  // factory has no effect on either.
  public VolcengineTTSService_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public VolcengineTTSService get() {
    return newInstance(contextProvider.get(), httpClientProvider.get());
  }

  public static VolcengineTTSService_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new VolcengineTTSService_Factory(contextProvider, httpClientProvider);
  }

  // Static route for code that already holds a Context and an OkHttpClient and needs the service
  // without any provider.
  public static VolcengineTTSService newInstance(Context context, OkHttpClient httpClient) {
    return new VolcengineTTSService(context, httpClient);
  }
}
