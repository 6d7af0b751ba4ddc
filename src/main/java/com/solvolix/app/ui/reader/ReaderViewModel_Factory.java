/*
 * Builds a ReaderViewModel from thirteen dependencies: four use cases, a TTSController, the
 * MacImageService and MacLLMService, four repositories, a MacJobManager and a FileStorage. Each
 * dependency comes from its own provider, stored at construction. get asks every provider once, in
 * constructor order, and hands the values to newInstance, which calls the view model's
 * constructor. Every get therefore produces a separate view model, holding whatever each provider
 * returns at that moment. create is a static equivalent of the constructor, and newInstance lets a
 * caller with ready values skip the providers.
 */
package com.solvolix.app.ui.reader;

import com.solvolix.app.data.ai.MacImageService;
import com.solvolix.app.data.ai.MacLLMService;
import com.solvolix.app.data.storage.FileStorage;
import com.solvolix.app.domain.repository.AnnotationRepository;
import com.solvolix.app.domain.repository.CharacterRepository;
import com.solvolix.app.domain.repository.SceneImageRepository;
import com.solvolix.app.domain.repository.SettingsRepository;
import com.solvolix.app.domain.tts.TTSController;
import com.solvolix.app.domain.usecase.GetBookContentUseCase;
import com.solvolix.app.domain.usecase.GetReadingProgressUseCase;
import com.solvolix.app.domain.usecase.SaveBookContentUseCase;
import com.solvolix.app.domain.usecase.SaveReadingProgressUseCase;
import com.solvolix.app.service.MacJobManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReaderViewModel_Factory implements Factory<ReaderViewModel> {
  /**
   * Only the provider is held, not a value, so nothing is created until get runs.
   */
  private final Provider<GetBookContentUseCase> getBookContentUseCaseProvider;

  private final Provider<SaveReadingProgressUseCase> saveReadingProgressUseCaseProvider;

  private final Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider;

  private final Provider<SaveBookContentUseCase> saveBookContentUseCaseProvider;

  private final Provider<TTSController> ttsControllerProvider;

  private final Provider<MacImageService> macImageServiceProvider;

  private final Provider<MacLLMService> macLLMServiceProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CharacterRepository> characterRepositoryProvider;

  private final Provider<MacJobManager> jobManagerProvider;

  private final Provider<FileStorage> fileStorageProvider;

  private final Provider<SceneImageRepository> sceneImageRepositoryProvider;

  private final Provider<AnnotationRepository> annotationRepositoryProvider;

  /**
   * Stores the thirteen providers without calling them or checking for null; a null provider
   * surfaces as a NullPointerException only when get reaches it.
   */
  public ReaderViewModel_Factory(Provider<GetBookContentUseCase> getBookContentUseCaseProvider,
      Provider<SaveReadingProgressUseCase> saveReadingProgressUseCaseProvider,
      Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider,
      Provider<SaveBookContentUseCase> saveBookContentUseCaseProvider,
      Provider<TTSController> ttsControllerProvider,
      Provider<MacImageService> macImageServiceProvider,
      Provider<MacLLMService> macLLMServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<MacJobManager> jobManagerProvider, Provider<FileStorage> fileStorageProvider,
      Provider<SceneImageRepository> sceneImageRepositoryProvider,
      Provider<AnnotationRepository> annotationRepositoryProvider) {
    this.getBookContentUseCaseProvider = getBookContentUseCaseProvider;
    this.saveReadingProgressUseCaseProvider = saveReadingProgressUseCaseProvider;
    this.getReadingProgressUseCaseProvider = getReadingProgressUseCaseProvider;
    this.saveBookContentUseCaseProvider = saveBookContentUseCaseProvider;
    this.ttsControllerProvider = ttsControllerProvider;
    this.macImageServiceProvider = macImageServiceProvider;
    this.macLLMServiceProvider = macLLMServiceProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.characterRepositoryProvider = characterRepositoryProvider;
    this.jobManagerProvider = jobManagerProvider;
    this.fileStorageProvider = fileStorageProvider;
    this.sceneImageRepositoryProvider = sceneImageRepositoryProvider;
    this.annotationRepositoryProvider = annotationRepositoryProvider;
  }

  @Override
  public ReaderViewModel get() {
    // Calls the providers left to right in the constructor's parameter order; if one throws, the
    // ones after it are not asked and no view model is built. All thirteen parameter types differ,
    // so a misordered argument fails to compile rather than silently swapping dependencies.
    return newInstance(getBookContentUseCaseProvider.get(), saveReadingProgressUseCaseProvider.get(), getReadingProgressUseCaseProvider.get(), saveBookContentUseCaseProvider.get(), ttsControllerProvider.get(), macImageServiceProvider.get(), macLLMServiceProvider.get(), settingsRepositoryProvider.get(), characterRepositoryProvider.get(), jobManagerProvider.get(), fileStorageProvider.get(), sceneImageRepositoryProvider.get(), annotationRepositoryProvider.get());
  }

  /**
   * Static factory equal to the constructor, taking the providers in the same order.
   */
  public static ReaderViewModel_Factory create(
      Provider<GetBookContentUseCase> getBookContentUseCaseProvider,
      Provider<SaveReadingProgressUseCase> saveReadingProgressUseCaseProvider,
      Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider,
      Provider<SaveBookContentUseCase> saveBookContentUseCaseProvider,
      Provider<TTSController> ttsControllerProvider,
      Provider<MacImageService> macImageServiceProvider,
      Provider<MacLLMService> macLLMServiceProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CharacterRepository> characterRepositoryProvider,
      Provider<MacJobManager> jobManagerProvider, Provider<FileStorage> fileStorageProvider,
      Provider<SceneImageRepository> sceneImageRepositoryProvider,
      Provider<AnnotationRepository> annotationRepositoryProvider) {
    return new ReaderViewModel_Factory(getBookContentUseCaseProvider, saveReadingProgressUseCaseProvider, getReadingProgressUseCaseProvider, saveBookContentUseCaseProvider, ttsControllerProvider, macImageServiceProvider, macLLMServiceProvider, settingsRepositoryProvider, characterRepositoryProvider, jobManagerProvider, fileStorageProvider, sceneImageRepositoryProvider, annotationRepositoryProvider);
  }

  /**
   * Lets a caller build the view model from concrete dependencies without any provider.
   */
  public static ReaderViewModel newInstance(GetBookContentUseCase getBookContentUseCase,
      SaveReadingProgressUseCase saveReadingProgressUseCase,
      GetReadingProgressUseCase getReadingProgressUseCase,
      SaveBookContentUseCase saveBookContentUseCase, TTSController ttsController,
      MacImageService macImageService, MacLLMService macLLMService,
      SettingsRepository settingsRepository, CharacterRepository characterRepository,
      MacJobManager jobManager, FileStorage fileStorage, SceneImageRepository sceneImageRepository,
      AnnotationRepository annotationRepository) {
    // The only construction site, so a change to the ReaderViewModel constructor's parameters must
    // be mirrored here, in get, in the fields, in create and in this class's constructor.
    return new ReaderViewModel(getBookContentUseCase, saveReadingProgressUseCase, getReadingProgressUseCase, saveBookContentUseCase, ttsController, macImageService, macLLMService, settingsRepository, characterRepository, jobManager, fileStorage, sceneImageRepository, annotationRepository);
  }
}
