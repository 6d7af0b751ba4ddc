/*
 * Declares the single method through which an AnalysisService receives its injected fields.
 */
package com.solvolix.app.service;

public interface AnalysisService_GeneratedInjector {
  void injectAnalysisService(AnalysisService analysisService);
}
