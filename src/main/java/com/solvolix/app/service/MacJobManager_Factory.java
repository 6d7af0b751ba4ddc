/*
 * Supplies MacJobManager objects to Dagger from seven dependencies: an application Context, four
 * analysis or generation use cases, a CharacterRepository and a BookPreloadUseCase. The
 * constructor and create only store one provider per dependency. get fetches one value from each
 * provider and passes them to newInstance, which calls the MacJobManager constructor. No instance
 * is cached here, so each get produces a separate manager.
 */
package com.solvolix.app.service;

import android.content.Context;

import com.solvolix.app.domain.repository.CharacterRepository;
import com.solvolix.app.domain.usecase.AnalyzeBookCharactersUseCase;
import com.solvolix.app.domain.usecase.BookPreloadUseCase;
import com.solvolix.app.domain.usecase.GenerateBookCoverUseCase;
import com.solvolix.app.domain.usecase.GenerateCharacterImagesUseCase;
import com.solvolix.app.domain.usecase.GenerateSceneImageUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MacJobManager_Factory implements Factory<MacJobManager> {
  /**
   * Provider fields are written once in the constructor and read on every get; their order mirrors
   * the argument order used in newInstance.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<AnalyzeBookCharactersUseCase> analyzeBookCharactersUseCaseProvider;

  private final Provider<GenerateCharacterImagesUseCase> generateCharacterImagesUseCaseProvider;

  private final Provider<CharacterRepository> characterRepositoryProvider;

  private final Provider<BookPreloadUseCase> bookPreloadUseCaseProvider;

  private final Provider<GenerateSceneImageUseCase> generateSceneImageUseCaseProvider;

  private final Provider<GenerateBookCoverUseCase> generateBookCoverUseCaseProvider;

  /**
   * Stores the providers without calling them, so no dependency is resolved until get runs.
   */
  public MacJobManager_Factory(Provider<Context> appContextProvider,
      Provider<AnalyzeBookCharactersUseCase> analyzeBookCharactersUseCaseProvider,
      Provider<GenerateCharacterImagesUseCase> generateCharacterImagesUseCaseProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<BookPreloadUseCase> bookPreloadUseCaseProvider,
      Provider<GenerateSceneImageUseCase> generateSceneImageUseCaseProvider,
      Provider<GenerateBookCoverUseCase> generateBookCoverUseCaseProvider) {
    this.appContextProvider = appContextProvider;
    this.analyzeBookCharactersUseCaseProvider = analyzeBookCharactersUseCaseProvider;
    this.generateCharacterImagesUseCaseProvider = generateCharacterImagesUseCaseProvider;
    this.characterRepositoryProvider = characterRepositoryProvider;
    this.bookPreloadUseCaseProvider = bookPreloadUseCaseProvider;
    this.generateSceneImageUseCaseProvider = generateSceneImageUseCaseProvider;
    this.generateBookCoverUseCaseProvider = generateBookCoverUseCaseProvider;
  }

  @Override
  public MacJobManager get() {
    // Java evaluates arguments left to right, so the providers are queried in field order, context
    // first and cover use case last; if one throws, the later ones are not asked and no manager is
    // built.
    return newInstance(appContextProvider.get(), analyzeBookCharactersUseCaseProvider.get(), generateCharacterImagesUseCaseProvider.get(), characterRepositoryProvider.get(), bookPreloadUseCaseProvider.get(), generateSceneImageUseCaseProvider.get(), generateBookCoverUseCaseProvider.get());
  }

  public static MacJobManager_Factory create(Provider<Context> appContextProvider,
      Provider<AnalyzeBookCharactersUseCase> analyzeBookCharactersUseCaseProvider,
      Provider<GenerateCharacterImagesUseCase> generateCharacterImagesUseCaseProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<BookPreloadUseCase> bookPreloadUseCaseProvider,
      Provider<GenerateSceneImageUseCase> generateSceneImageUseCaseProvider,
      Provider<GenerateBookCoverUseCase> generateBookCoverUseCaseProvider) {
    return new MacJobManager_Factory(appContextProvider, analyzeBookCharactersUseCaseProvider, generateCharacterImagesUseCaseProvider, characterRepositoryProvider, bookPreloadUseCaseProvider, generateSceneImageUseCaseProvider, generateBookCoverUseCaseProvider);
  }

  /**
   * Lets callers that already hold the seven values build a MacJobManager without any providers.
   */
  public static MacJobManager newInstance(Context appContext,
      AnalyzeBookCharactersUseCase analyzeBookCharactersUseCase,
      GenerateCharacterImagesUseCase generateCharacterImagesUseCase,
      CharacterRepository characterRepository, BookPreloadUseCase bookPreloadUseCase,
      GenerateSceneImageUseCase generateSceneImageUseCase,
      GenerateBookCoverUseCase generateBookCoverUseCase) {
    // Positional call: adding, removing or reordering a MacJobManager dependency means updating
    // the fields, constructor, create, get and this call together so they all agree.
    return new MacJobManager(appContext, analyzeBookCharactersUseCase, generateCharacterImagesUseCase, characterRepository, bookPreloadUseCase, generateSceneImageUseCase, generateBookCoverUseCase);
  }
}
