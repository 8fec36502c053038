package de.brilaro.android.core.app;

import de.brilaro.core.app.ModuleLifecycle;

public final class IActivityModule$_CC {
  /**
   * Casts the untyped manager and forwards to the typed overload. A manager of another type throws
   * ClassCastException.
   */
  public static ModuleLifecycle $default$onModuleCreate(IActivityModule $this, Object manager) {
    return $this.onModuleCreate((ActivityModuleManager) manager);
  }

  public static void $default$onModuleReady(IActivityModule $this, Object manager) {
    $this.onModuleReady((ActivityModuleManager) manager);
  }
}
