/*
 * Builds MobiParserImpl objects on demand: create wraps a FileStorage Provider in a factory, get
 * asks that provider for a FileStorage at call time, and newInstance passes it to the parser
 * constructor.
 */
package com.solvolix.app.data.parser;

import com.solvolix.app.data.storage.FileStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MobiParserImpl_Factory implements Factory<MobiParserImpl> {
  private final Provider<FileStorage> fileStorageProvider;

  public MobiParserImpl_Factory(Provider<FileStorage> fileStorageProvider) {
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override
  public MobiParserImpl get() {
    // The provider is queried on every call rather than once at construction, so each parser gets
    // whatever FileStorage the provider returns at that moment.
    return newInstance(fileStorageProvider.get());
  }

  public static MobiParserImpl_Factory create(Provider<FileStorage> fileStorageProvider) {
    return new MobiParserImpl_Factory(fileStorageProvider);
  }

  public static MobiParserImpl newInstance(FileStorage fileStorage) {
    return new MobiParserImpl(fileStorage);
  }
}
