/*
 * Builds EpubParserImpl objects for a dependency-injection graph. The factory keeps a Provider of
 * FileStorage, each get call pulls a FileStorage from it, and newInstance hands that FileStorage
 * to the parser constructor.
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
public final class EpubParserImpl_Factory implements Factory<EpubParserImpl> {
  private final Provider<FileStorage> fileStorageProvider;

  public EpubParserImpl_Factory(Provider<FileStorage> fileStorageProvider) {
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override
  public EpubParserImpl get() {
    return newInstance(fileStorageProvider.get());
  }

  public static EpubParserImpl_Factory create(Provider<FileStorage> fileStorageProvider) {
    return new EpubParserImpl_Factory(fileStorageProvider);
  }

  // Static, so code that already holds a FileStorage can build the parser without a factory or a
  // provider.
  public static EpubParserImpl newInstance(FileStorage fileStorage) {
    return new EpubParserImpl(fileStorage);
  }
}
