/*
 * Callbacks that an ApplicationModuleManager calls on each module for application events, plus
 * onModuleReady, which takes an ActivityModuleManager instead.
 */
package de.brilaro.android.core.app;

import android.content.res.Configuration;

import de.brilaro.core.app.IModule;

@Deprecated
public interface IApplicationModule extends IModule<ApplicationModuleManager>
{

  public void onApplicationCreate(ApplicationModuleManager manager);

  public void onApplicationCrash(ApplicationModuleManager manager, Thread t, Throwable e);

  /**
   * Called after the manager has set its state to CREATED. startModuleCreation follows once every
   * module has returned.
   */
  public void onApplicationLowMemory(ApplicationModuleManager manager);

  public void onActivityRegistered(ApplicationModuleManager manager, IActivity a);

  public void onActivityUnregistered(ApplicationModuleManager manager, IActivity a);

  public void onApplicationConfigurationChanged(ApplicationModuleManager manager, Configuration newConfig);

  public void onModuleReady(ActivityModuleManager manager);

}
