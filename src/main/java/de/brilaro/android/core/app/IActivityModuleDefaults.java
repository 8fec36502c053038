package de.brilaro.android.core.app;

import de.brilaro.core.app.ModuleLifecycle;

public final class IActivityModuleDefaults {
  /**
   * Casts the untyped manager and forwards to the typed overload. A manager of another type throws
   * ClassCastException.
   */
  public static ModuleLifecycle defaultOnModuleCreate(IActivityModule module, Object manager) {
    return module.onModuleCreate((ActivityModuleManager) manager);
  }

  public static void defaultOnModuleReady(IActivityModule module, Object manager) {
    module.onModuleReady((ActivityModuleManager) manager);
  }
}
