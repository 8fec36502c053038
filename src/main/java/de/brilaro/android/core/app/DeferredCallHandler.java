package de.brilaro.android.core.app;

import android.os.Looper;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects runnables until execute, then runs them in insertion order on the main thread.
 */
@Deprecated
public class DeferredCallHandler
{

  private List<Runnable> mDeferred;
  private IHandler       mHandler;

  public DeferredCallHandler()
  {
    mDeferred = Collections.synchronizedList(new ArrayList<Runnable>());
    mHandler = HandlerFactory.getInstance().getDefaultHandler();
  }

  public void add(Runnable r)
  {
    // After destroy the list is null, so later adds are dropped with a warning.
    if (mDeferred == null) {
      Log.w(getClass(), "cannot execute on dead callhandler");
      return;
    }
    mDeferred.add(r);
  }

  /**
   * Drops every queued call of r, so it does not run at the next execute.
   */
  public void remove(Runnable r)
  {
    List<Runnable> deferred = mDeferred;
    if (deferred != null) {
      deferred.removeAll(Collections.singleton(r));
    }
  }

  public void execute()
  {
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      IHandler handler = mHandler;
      if (handler == null) {
        Log.w(getClass(), "cannot execute on dead callhandler");
        return;
      }
      // run the deferred calls on the main thread
      handler.post(new Runnable()
      {

        @Override
        public void run()
        {
          exec();
        }
      });
    }
    else {
      exec();
    }
  }

  private void exec()
  {
    List<Runnable> deferred = mDeferred;
    if (deferred == null) {
      return;
    }
    // Each runnable runs once. The list is copied and cleared before they run.
    List<Runnable> calls;
    synchronized (deferred) {
      calls = new ArrayList<Runnable>(deferred);
      deferred.clear();
    }
    for (Runnable r : calls) {
      r.run();
    }
  }

  public void destroy()
  {
    mDeferred.clear();
    mDeferred = null;
    mHandler = null;
  }
}
