/*
 * Wires CharacterRepositoryImpl to seven collaborators: a character DAO, a character-image DAO, a
 * MacLLMService, a MacImageService, the SettingsRepository, a FileStorage and a
 * GetBookContentUseCase. Each one is held as a Provider, so nothing is fetched when the factory is
 * built. get fetches the instances only when it runs and forwards all seven to newInstance, which
 * calls the repository constructor with them in the same order.
 */
package com.solvolix.app.data.repository;

import com.solvolix.app.data.ai.MacImageService;
import com.solvolix.app.data.ai.MacLLMService;
import com.solvolix.app.data.local.dao.CharacterDao;
import com.solvolix.app.data.local.dao.CharacterImageDao;
import com.solvolix.app.data.storage.FileStorage;
import com.solvolix.app.domain.repository.SettingsRepository;
import com.solvolix.app.domain.usecase.GetBookContentUseCase;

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
public final class CharacterRepositoryImpl_Factory implements Factory<CharacterRepositoryImpl> {
  private final Provider<CharacterDao> characterDaoProvider;

  private final Provider<CharacterImageDao> characterImageDaoProvider;

  private final Provider<MacLLMService> macLLMServiceProvider;

  private final Provider<MacImageService> macImageServiceProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<FileStorage> fileStorageProvider;

  private final Provider<GetBookContentUseCase> getBookContentUseCaseProvider;

  // The constructor only stores the providers and never calls them, so building this factory does
  // not construct any service, DAO or use case.
  public CharacterRepositoryImpl_Factory(Provider<CharacterDao> characterDaoProvider,
      Provider<CharacterImageDao> characterImageDaoProvider,
      Provider<MacLLMService> macLLMServiceProvider,
      Provider<MacImageService> macImageServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<FileStorage> fileStorageProvider,
      Provider<GetBookContentUseCase> getBookContentUseCaseProvider) {
    this.characterDaoProvider = characterDaoProvider;
    this.characterImageDaoProvider = characterImageDaoProvider;
    this.macLLMServiceProvider = macLLMServiceProvider;
    this.macImageServiceProvider = macImageServiceProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.fileStorageProvider = fileStorageProvider;
    this.getBookContentUseCaseProvider = getBookContentUseCaseProvider;
  }

  @Override
  public CharacterRepositoryImpl get() {
    // Arguments are evaluated left to right, so both DAOs are fetched before the Mac services, the
    // settings, the storage and the use case. If any provider throws, the call stops before the
    // repository exists, and the providers after it are never asked.
    return newInstance(characterDaoProvider.get(), characterImageDaoProvider.get(), macLLMServiceProvider.get(), macImageServiceProvider.get(), settingsRepositoryProvider.get(), fileStorageProvider.get(), getBookContentUseCaseProvider.get());
  }

  public static CharacterRepositoryImpl_Factory create(
      Provider<CharacterDao> characterDaoProvider,
      Provider<CharacterImageDao> characterImageDaoProvider,
      Provider<MacLLMService> macLLMServiceProvider,
      Provider<MacImageService> macImageServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<FileStorage> fileStorageProvider,
      Provider<GetBookContentUseCase> getBookContentUseCaseProvider) {
    return new CharacterRepositoryImpl_Factory(characterDaoProvider, characterImageDaoProvider, macLLMServiceProvider, macImageServiceProvider, settingsRepositoryProvider, fileStorageProvider, getBookContentUseCaseProvider);
  }

  // All seven parameter types differ, so a mismatch in order here fails to compile instead of
  // silently swapping values. A new dependency still has to be added to the fields, the
  // constructor, create, get and this method together.
  public static CharacterRepositoryImpl newInstance(CharacterDao characterDao,
      CharacterImageDao characterImageDao, MacLLMService macLLMService,
      MacImageService macImageService, SettingsRepository settingsRepository,
      FileStorage fileStorage, GetBookContentUseCase getBookContentUseCase) {
    return new CharacterRepositoryImpl(characterDao, characterImageDao, macLLMService, macImageService, settingsRepository, fileStorage, getBookContentUseCase);
  }
}
