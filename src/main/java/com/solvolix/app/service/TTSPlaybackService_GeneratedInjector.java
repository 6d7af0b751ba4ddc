/*
 * Declares the single method through which a TTSPlaybackService receives its injected fields.
 */
package com.solvolix.app.service;

public interface TTSPlaybackService_GeneratedInjector {
  void injectTTSPlaybackService(TTSPlaybackService ttsPlaybackService);
}
