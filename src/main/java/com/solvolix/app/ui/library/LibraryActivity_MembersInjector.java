/*
 * Fills the updateManager field of a LibraryActivity with an AppUpdateManager. The value comes
 * from a provider when injectMembers runs, or is passed straight to the static helper when it is
 * already at hand.
 */
package com.solvolix.app.ui.library;

import com.solvolix.app.data.update.AppUpdateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LibraryActivity_MembersInjector implements MembersInjector<LibraryActivity> {
  private final Provider<AppUpdateManager> updateManagerProvider;

  public LibraryActivity_MembersInjector(Provider<AppUpdateManager> updateManagerProvider) {
    this.updateManagerProvider = updateManagerProvider;
  }

  public static MembersInjector<LibraryActivity> create(
      Provider<AppUpdateManager> updateManagerProvider) {
    return new LibraryActivity_MembersInjector(updateManagerProvider);
  }

  @Override
  public void injectMembers(LibraryActivity instance) {
    // Asks the provider on every call and overwrites the field, so what the activity holds depends
    // on what the provider returns at that moment.
    injectUpdateManager(instance, updateManagerProvider.get());
  }

  public static void injectUpdateManager(LibraryActivity instance, AppUpdateManager updateManager) {
    // This is a direct assignment, so the activity's updateManager field must stay reachable from
    // this package.
    instance.updateManager = updateManager;
  }
}
