package de.brilaro.android.core.app;

/**
 * A base interface for an Activity, which is delegating all activity lifecycle calls to a ModuleManager instance.
 */
@Deprecated
public interface IActivity
{

  /**
   * The manager this activity forwards its lifecycle calls to.
   */
  public ActivityModuleManager getModuleManager();

  public boolean isFinishing();

  /**
   * Crash hook for a crash seen on the given thread.
   */
  public void onCrash(Thread t, Throwable e);


}
