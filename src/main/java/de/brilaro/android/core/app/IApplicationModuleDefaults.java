/*
 * Forwards to onModuleCreate after a cast that throws ClassCastException unless the manager is
 * null or an ApplicationModuleManager.
 */
package de.brilaro.android.core.app;

import de.brilaro.core.app.ModuleLifecycle;

public final class IApplicationModuleDefaults {
  public static ModuleLifecycle defaultOnModuleCreate(IApplicationModule module, Object manager) {
    return module.onModuleCreate((ApplicationModuleManager) manager);
  }
}
