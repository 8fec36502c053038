package de.brilaro.android.core.app;

/**
 * A base interface for an Application, which is delegating all application lifecycle calls to a ModuleManager instance.
 */
@Deprecated
public interface IApplication
{

  /**
   * The manager this application forwards its lifecycle calls to.
   */
  public ApplicationModuleManager getModuleManager();


}
