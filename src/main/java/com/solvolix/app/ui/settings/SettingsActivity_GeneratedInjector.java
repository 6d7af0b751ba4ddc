/*
 * Declares the hook through which a SettingsActivity receives its injected dependencies.
 */
package com.solvolix.app.ui.settings;

public interface SettingsActivity_GeneratedInjector {
  void injectSettingsActivity(SettingsActivity settingsActivity);
}
