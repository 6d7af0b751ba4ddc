/*
 * Declares the hook through which a SceneImageHistoryActivity receives its injected dependencies.
 */
package com.solvolix.app.ui.sceneimagehistory;

public interface SceneImageHistoryActivity_GeneratedInjector {
  void injectSceneImageHistoryActivity(SceneImageHistoryActivity sceneImageHistoryActivity);
}
