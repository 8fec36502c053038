/*
 * Relays application events to each registered IApplicationModule, in the order prioritize gives
 * over the lookup's values, and records the latest event as a ModuleState. onCreate and the
 * low-memory, activity-registration and configuration events call startModuleCreation after every
 * module has been told. onCrash does not. Delayed work goes through HandlerFactory's default
 * handler.
 */
package de.brilaro.android.core.app;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.concurrent.HandlerFactory;

import java.util.List;

/**
 * Manages all {@link IApplicationModule}s for an {@link Application}.
 *
 * Basically it dispatches all lifecycle events of the application to its modules.
 */
@Deprecated
public class ApplicationModuleManager extends AbsModuleManager<IApplicationModule>
{
  private Application  mContext;
  /**
   * Null until the first event method runs, because the constructor leaves it unset. onCrash sets
   * CRASHED and each other event method sets CREATED.
   */
  private ModuleState mApplicationState;

  public ApplicationModuleManager(Application context,
                                  List<IApplicationModule> modules)
  {
    super(modules);
    mContext = context;

  }

  /**
   * Returns the {@link Application} that is managed by this ModuleManager.
   */
  public Application getContext()
  {
    return mContext;
  }

  public void onCreate()
  {
    mApplicationState = ModuleState.CREATED;
    // Modules are called one at a time in prioritize order, so startModuleCreation runs only after
    // every module has returned from onApplicationCreate.
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onApplicationCreate(this);
    }
    startModuleCreation();
  }

  public void onCrash(Thread thread, Throwable ex)
  {
    mApplicationState = ModuleState.CRASHED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onApplicationCrash(this, thread, ex);
    }
  }

  public void onLowMemory()
  {
    // Low memory, activity registration and configuration changes all set the state back to
    // CREATED, so after a crash getApplicationState reads CREATED again once one of these arrives.
    mApplicationState = ModuleState.CREATED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onApplicationLowMemory(this);
    }
    startModuleCreation();
  }

  public void onActivityRegistered(IActivity activity)
  {
    mApplicationState = ModuleState.CREATED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityRegistered(this, activity);
    }
    startModuleCreation();
  }

  public void onActivityUnregistered(IActivity activity)
  {
    mApplicationState = ModuleState.CREATED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityUnregistered(this, activity);
    }
    startModuleCreation();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    mApplicationState = ModuleState.CREATED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onApplicationConfigurationChanged(this, newConfig);
    }
    startModuleCreation();
  }

  public ModuleState getApplicationState()
  {
    return mApplicationState;
  }

  // posts on the default handler, not on the current looper
  @Override
  public boolean postDelayed(Runnable r, long delay)
  {
    // Passes the handler's boolean result straight through instead of always returning true.
    return HandlerFactory.getInstance().getDefaultHandler().postDelayed(r, delay);
  }

  // removes from the default handler, not from the current looper
  @Override
  public void removeCallbacks(Runnable r)
  {
    // Asks HandlerFactory for its default handler, as postDelayed does, so it acts on the handler
    // that postDelayed used.
    HandlerFactory.getInstance().getDefaultHandler().removeCallbacks(r);
  }
}
