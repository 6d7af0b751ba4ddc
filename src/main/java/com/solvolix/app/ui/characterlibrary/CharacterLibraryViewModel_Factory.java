/*
 * Supplies CharacterLibraryViewModel objects to Dagger from ten dependencies, among them an
 * application Context, the character and book repositories, TTSService and TTSController,
 * MacJobManager, MacImageService, settings and FileStorage. The constructor and create only keep
 * one provider per dependency. get resolves each provider once and passes the ten values to
 * newInstance, which calls the view model constructor. Each get builds a new view model, and
 * nothing is cached here.
 */
package com.solvolix.app.ui.characterlibrary;

import android.content.Context;

import com.solvolix.app.data.ai.MacImageService;
import com.solvolix.app.data.storage.FileStorage;
import com.solvolix.app.domain.repository.BookRepository;
import com.solvolix.app.domain.repository.CharacterRepository;
import com.solvolix.app.domain.repository.SettingsRepository;
import com.solvolix.app.domain.tts.TTSController;
import com.solvolix.app.domain.tts.TTSService;
import com.solvolix.app.domain.usecase.GetCharactersUseCase;
import com.solvolix.app.service.MacJobManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CharacterLibraryViewModel_Factory implements Factory<CharacterLibraryViewModel> {
  /**
   * Each provider field is assigned once in the constructor and read on every get, in the same
   * order as the newInstance parameters.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<GetCharactersUseCase> getCharactersUseCaseProvider;

  private final Provider<CharacterRepository> characterRepositoryProvider;

  private final Provider<TTSService> ttsServiceProvider;

  private final Provider<TTSController> ttsControllerProvider;

  private final Provider<MacJobManager> jobManagerProvider;

  private final Provider<MacImageService> macImageServiceProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<BookRepository> bookRepositoryProvider;

  private final Provider<FileStorage> fileStorageProvider;

  public CharacterLibraryViewModel_Factory(Provider<Context> appContextProvider,
      Provider<GetCharactersUseCase> getCharactersUseCaseProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<TTSService> ttsServiceProvider, Provider<TTSController> ttsControllerProvider,
      Provider<MacJobManager> jobManagerProvider, Provider<MacImageService> macImageServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BookRepository> bookRepositoryProvider, Provider<FileStorage> fileStorageProvider) {
    // Only stores providers; nothing is fetched until get, so building the factory does not create
    // any dependency.
    this.appContextProvider = appContextProvider;
    this.getCharactersUseCaseProvider = getCharactersUseCaseProvider;
    this.characterRepositoryProvider = characterRepositoryProvider;
    this.ttsServiceProvider = ttsServiceProvider;
    this.ttsControllerProvider = ttsControllerProvider;
    this.jobManagerProvider = jobManagerProvider;
    this.macImageServiceProvider = macImageServiceProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.bookRepositoryProvider = bookRepositoryProvider;
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override
  public CharacterLibraryViewModel get() {
    // Arguments are evaluated left to right, so appContextProvider is asked first and
    // fileStorageProvider last; if any provider throws, the view model is not built and later
    // providers are not asked.
    return newInstance(appContextProvider.get(), getCharactersUseCaseProvider.get(), characterRepositoryProvider.get(), ttsServiceProvider.get(), ttsControllerProvider.get(), jobManagerProvider.get(), macImageServiceProvider.get(), settingsRepositoryProvider.get(), bookRepositoryProvider.get(), fileStorageProvider.get());
  }

  public static CharacterLibraryViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<GetCharactersUseCase> getCharactersUseCaseProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<TTSService> ttsServiceProvider, Provider<TTSController> ttsControllerProvider,
      Provider<MacJobManager> jobManagerProvider, Provider<MacImageService> macImageServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BookRepository> bookRepositoryProvider, Provider<FileStorage> fileStorageProvider) {
    // Static counterpart of the constructor, taking the same ten providers in the same order.
    return new CharacterLibraryViewModel_Factory(appContextProvider, getCharactersUseCaseProvider, characterRepositoryProvider, ttsServiceProvider, ttsControllerProvider, jobManagerProvider, macImageServiceProvider, settingsRepositoryProvider, bookRepositoryProvider, fileStorageProvider);
  }

  /**
   * Builds the view model directly from ten ready values, bypassing the providers.
   */
  public static CharacterLibraryViewModel newInstance(Context appContext,
      GetCharactersUseCase getCharactersUseCase, CharacterRepository characterRepository,
      TTSService ttsService, TTSController ttsController, MacJobManager jobManager,
      MacImageService macImageService, SettingsRepository settingsRepository,
      BookRepository bookRepository, FileStorage fileStorage) {
    // Positional call: adding, removing or reordering a view model dependency means changing the
    // fields, constructor, create, get and this argument list together so all of them agree.
    return new CharacterLibraryViewModel(appContext, getCharactersUseCase, characterRepository, ttsService, ttsController, jobManager, macImageService, settingsRepository, bookRepository, fileStorage);
  }
}
