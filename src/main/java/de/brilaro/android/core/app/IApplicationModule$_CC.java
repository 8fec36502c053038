package de.brilaro.android.core.app;

import de.brilaro.core.app.ModuleLifecycle;

public final class IApplicationModule$_CC {
  /**
   * Casts the untyped manager to ApplicationModuleManager before forwarding. Another type throws
   * ClassCastException.
   */
  public static ModuleLifecycle $default$onModuleCreate(IApplicationModule $this, Object manager) {
    return $this.onModuleCreate((ApplicationModuleManager) manager);
  }
}
