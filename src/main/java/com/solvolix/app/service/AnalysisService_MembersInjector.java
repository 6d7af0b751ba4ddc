/*
 * Injects the manager field of an AnalysisService: injectMembers fetches a MacJobManager from the
 * stored provider and passes it to injectManager, which writes the field.
 */
package com.solvolix.app.service;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AnalysisService_MembersInjector implements MembersInjector<AnalysisService> {
  private final Provider<MacJobManager> managerProvider;

  public AnalysisService_MembersInjector(Provider<MacJobManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  public static MembersInjector<AnalysisService> create(Provider<MacJobManager> managerProvider) {
    return new AnalysisService_MembersInjector(managerProvider);
  }

  @Override
  public void injectMembers(AnalysisService instance) {
    injectManager(instance, managerProvider.get());
  }

  public static void injectManager(AnalysisService instance, MacJobManager manager) {
    // Plain field assignment, so the field cannot be private and the instance must already exist;
    // any earlier value is overwritten.
    instance.manager = manager;
  }
}
