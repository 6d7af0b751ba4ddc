/*
 * Injects the ttsController field of a TTSPlaybackService: injectMembers pulls a TTSController
 * from the stored provider and hands it to injectTtsController, which assigns the field directly.
 */
package com.solvolix.app.service;

import com.solvolix.app.domain.tts.TTSController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TTSPlaybackService_MembersInjector implements MembersInjector<TTSPlaybackService> {
  private final Provider<TTSController> ttsControllerProvider;

  public TTSPlaybackService_MembersInjector(Provider<TTSController> ttsControllerProvider) {
    this.ttsControllerProvider = ttsControllerProvider;
  }

  public static MembersInjector<TTSPlaybackService> create(
      Provider<TTSController> ttsControllerProvider) {
    return new TTSPlaybackService_MembersInjector(ttsControllerProvider);
  }

  @Override
  public void injectMembers(TTSPlaybackService instance) {
    injectTtsController(instance, ttsControllerProvider.get());
  }

  public static void injectTtsController(TTSPlaybackService instance, TTSController ttsController) {
    // Plain assignment, so the field cannot be private and any earlier value is overwritten; a
    // null controller would be stored as is.
    instance.ttsController = ttsController;
  }
}
