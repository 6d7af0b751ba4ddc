/*
 * Fills the updateManager field of an already constructed SettingsActivity, taking a fresh value
 * from the provider on each injectMembers call.
 */
package com.solvolix.app.ui.settings;

import com.solvolix.app.data.update.AppUpdateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsActivity_MembersInjector implements MembersInjector<SettingsActivity> {
  private final Provider<AppUpdateManager> updateManagerProvider;

  public SettingsActivity_MembersInjector(Provider<AppUpdateManager> updateManagerProvider) {
    this.updateManagerProvider = updateManagerProvider;
  }

  public static MembersInjector<SettingsActivity> create(
      Provider<AppUpdateManager> updateManagerProvider) {
    return new SettingsActivity_MembersInjector(updateManagerProvider);
  }

  @Override
  public void injectMembers(SettingsActivity instance) {
    injectUpdateManager(instance, updateManagerProvider.get());
  }

  /**
   * Assigns the field directly, so the field must be visible from this package; a second injection
   * replaces the earlier value.
   */
  public static void injectUpdateManager(SettingsActivity instance,
      AppUpdateManager updateManager) {
    instance.updateManager = updateManager;
  }
}
