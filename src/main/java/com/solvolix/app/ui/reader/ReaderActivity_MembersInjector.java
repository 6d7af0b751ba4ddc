/*
 * Fills the settingsRepository field of a ReaderActivity with a SettingsRepository. The value
 * comes from a provider when injectMembers runs, or is passed to the static helper when a value is
 * already at hand.
 */
package com.solvolix.app.ui.reader;

import com.solvolix.app.domain.repository.SettingsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReaderActivity_MembersInjector implements MembersInjector<ReaderActivity> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public ReaderActivity_MembersInjector(Provider<SettingsRepository> settingsRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  public static MembersInjector<ReaderActivity> create(
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ReaderActivity_MembersInjector(settingsRepositoryProvider);
  }

  @Override
  public void injectMembers(ReaderActivity instance) {
    // Asks the provider on each call and overwrites the field, so a second call replaces the
    // repository set earlier.
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
  }

  public static void injectSettingsRepository(ReaderActivity instance,
      SettingsRepository settingsRepository) {
    // This is a direct assignment, so the activity's settingsRepository field must stay reachable
    // from this package.
    instance.settingsRepository = settingsRepository;
  }
}
