package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Loads, decodes and applies a {@link BitmapLookAndFeel} to an {@link IBitmap} asynchronously.
 */
public final class AsyncBitmap implements Destroyable {
   public interface BitmapResultLifecycleCallback {
      /**
       * called for each new submission of a bitmap if not cancelled (always on ui thread)
       */
      void onLoadStart();

      /**
       * the foreground image is now available, but there may be more.
       * The listener must call destroy if the bitmap was accepted. The
       * listener may call destroy for the destination bitmap, too, if all
       * is done and it happens inside this callback, e.g. in case of rejection.
       * (always on ui thread)
       */
      void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult rawBmp, Optional<?> tag);

      /**
       * the progress is in range 0..1, undefined if negative.
       * (always on ui thread)
       */
      void onLoading(float progress);

      /**
       * Called when this instance is destroyed, unless the callback is skipped (always on ui thread)
       */
      void onDestroy();

   }

   private static final boolean DEBUG = false;
   private static final AtomicInteger GLOBAL_IDS = new AtomicInteger();
   private static final AsyncBitmapPriorityQueue sQueue = new AsyncBitmapPriorityQueue();
   private static ThreadGroup sThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "asyncBitmap");
   private final BitmapResultLifecycleCallback mCallback;
   private int mCurrentGeneration;
   private boolean mDestroyed;
   private String mDebugTag;
   private final Executor mPostExecutor;
   private Executor mDefaultExecutor;
   private final List<Interruptible> mPending;
   private final LinkedList<Action> mActions;
   private AtomicBoolean mEndThread = new AtomicBoolean(false);
   private AtomicBoolean mThreadRunning = new AtomicBoolean(false);
   @Nullable
   private IBitmap mCurrentBitmap;
   @Nullable
   private BitmapJob mCurrentJob;

   private AsyncBitmap(BitmapResultLifecycleCallback cb, Executor cbExe) {
      mCallback = cb;
      mPostExecutor = cbExe;
      mDefaultExecutor = Exec.inLimitedBackground();
      mPending = new ArrayList<>();
      mActions = new LinkedList<>();
   }

   private void post(Runnable r) {
      mPostExecutor.submit(r);
   }

   static interface Action extends Runnable {
   }

   private static class BitmapJob {
      final private DataSourcePool mPool;
      final private Id mId;
      final private BitmapLookAndFeel<?> mLnF;
      final private BitmapLookAndFeel.BitmapLoader mLoader;
      final private Optional<?> mTag;
      final private TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> mTask;

      BitmapJob(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader, Optional<?> tag, TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> task) {
         mPool = pool;
         mId = id;
         mLnF = lnf;
         mLoader = loader;
         mTag = tag;
         mTask = task;
      }
   }

   private static class MyRunnable implements Runnable {
      AtomicBoolean mEndThread;
      List<Action> mActions;
      AtomicBoolean mRunning;

      MyRunnable(AtomicBoolean mEndThread, List<Action> mActions, AtomicBoolean mRunning) {
         this.mEndThread = mEndThread;
         this.mActions = mActions;
         this.mRunning = mRunning;
      }

      /**
       * Waits at most 1 ms for new work. An empty list afterwards ends the worker, and addAction
       * starts a new one when work comes in.
       */
      private Action getAction() throws InterruptedException {
         synchronized (mActions) {
            if (mActions.size() == 0) {
               mActions.wait(1);
            }
            if (mActions.size() == 0) {
               throw new InterruptedException();
            }
            return mActions.remove(0);
         }
      }

      @Override
      public void run() {
         // One failing action is logged and skipped so the remaining queued actions still run.
         while (!mEndThread.get()) {
            try {
               Action action;
               synchronized (mActions) {
                  try {
                     action = getAction();
                  } catch (InterruptedException ie) {
                     mRunning.set(false);
                     return;
                  }
               }
               action.run();
            } catch (Throwable t) {
               if (DEBUG) {
                  LoggerFactory.getLogger(getClass()).debug("failed to run action ", t);
               } else {
                  LoggerFactory.getLogger(getClass()).error("failed to run action ", t);
               }

            }

         }
      }
   }

   /**
    * Only called while holding the mActions lock from addAction, so the check and set cannot race
    * another caller to start two workers.
    */
   private void spawnWorker() {
      if (!mThreadRunning.get()) {
         mThreadRunning.set(true);
         Forked.forkInto(sThreads, new MyRunnable(mEndThread, mActions, mThreadRunning));
      }
   }

   private void addAction(Action a) {
      synchronized (mActions) {
         mActions.add(a);
         mActions.notifyAll();
         if (!mThreadRunning.get()) {
            spawnWorker();
         }
      }
   }

   public static AsyncBitmap create(BitmapResultLifecycleCallback cb) {
      return create(Exec.inMain(), cb);
   }

   private static AsyncBitmap create(Executor modifyExec, BitmapResultLifecycleCallback cb) {

      return new AsyncBitmap(cb, modifyExec);
   }

   public void setDebugTag(String tag) {
      mDebugTag = tag;
   }

   /**
    * See {@link #load(DataSourcePool, Id, BitmapLookAndFeel, BitmapLookAndFeel.BitmapLoader, Optional)}.
    */
   public synchronized void load(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, Optional<?> tag) {
      // Pools without a cache are wrapped in a copy that uses the VFS cache. The caller's pool is
      // left unchanged.
      if (!pool.getCache().isPresent()) {
         pool = DataSourcePool.create(pool);
         pool.setCache(VFS.getCache());
      }
      load(pool, id, lnf, StandardBitmapLoader.EXACT, tag);
   }

   /**
    * Resolves the id and forwards to {@link #load(DataSourcePool, Id, BitmapLookAndFeel, BitmapLookAndFeel.BitmapLoader, Optional)}.
    */
   public synchronized void load(DataSourcePool pool, DataSource ds, Path path, BitmapLookAndFeel<?> lnf, Optional<?> tag) {
      if (!pool.getCache().isPresent()) {
         pool = DataSourcePool.create(pool);
         pool.setCache(VFS.getCache());
      }
      Result<Id, DSErr> id = DS.resolveId(ds, path);
      // An id that cannot be resolved still produces a load, so the listener gets a failed or
      // empty result instead of no callback.
      load(pool, id.hasErr() ? path.toId("not resolvable") : id.get(), lnf, StandardBitmapLoader.EXACT, tag);
   }

   /**
    * Loads the bitmap in a background thread and delivers the result on the post executor asynchronously. A
    * new load request will cancel all previous loading requests, but only as long as the result was not delivered.
    *
    * @param pool      the pool to resolve the data source
    * @param id        the id to resolve in the bitmaps data source
    * @param lnf       the look and feel to be applied
    * @param tag       the tag to be forwarded to the respective callbacks
    * @param overwrite the loader used for the decoding job
    */
   public synchronized void load(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader overwrite, Optional<?> tag) {
      loadInternal(pool, id, lnf, overwrite, tag);
   }

   /**
    * Every step runs in a fixed chain: the post executor takes a generation, the worker thread
    * queues the start action, then the decode action. Because one worker drains mActions in FIFO
    * order, the onLoadStart cleanup is always posted before this request's result.
    */
   private synchronized void loadInternal(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader, Optional<?> tag) {
      //destroy first, if any
      post(() -> {
         if (DEBUG) {
            LoggerFactory.getLogger(getClass()).debug("1. enqueue load request {} {}", id, this.hashCode());
         }
         if (mDestroyed) {
            return;
         }

         //increment generation
         mCurrentGeneration = GLOBAL_IDS.incrementAndGet();
         final int generation = mCurrentGeneration;
         // This action releases the previously held bitmap and clears mCurrentJob before the new
         // result can arrive. Without it, the Panic check in the result step would fire when a
         // second load completes.
         addAction(() -> {
            if (DEBUG) {
               LoggerFactory.getLogger(getClass()).debug("2. posted callback start load {} {}", id, this.hashCode());
            }
            post(() -> {
               if (DEBUG) {
                  LoggerFactory.getLogger(getClass()).debug("3. callback running start load {} {}", id, this.hashCode());
               }
               mCallback.onLoadStart();

               IBitmap bmp = mCurrentBitmap;
               mCurrentBitmap = null;
               if (bmp != null) {
                  // The old bitmap is destroyed in a separate post, after onLoadStart has run, so
                  // the listener can detach it first.
                  post(() -> {
                     bmp.destroy();
                     if (DEBUG) {
                        LoggerFactory.getLogger(getClass()).debug("4. posted in callback thread destroy bmp {} {}", id, this.hashCode());
                     }
                  });
               }

               mCurrentJob = null;
            });
         });

         addAction(() -> {
            if (DEBUG) {
               LoggerFactory.getLogger(getClass()).debug("5. enqueue job {} {}", id, this.hashCode());
            }

            // Enqueued under the captured generation, so onResume and onPause can reprioritize it
            // by mCurrentGeneration.
            AsyncBitmapPriorityQueue.DecoderJob decoderJob = sQueue.add(generation, pool, id, lnf, loader);
            TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> task = decoderJob.createTask();
            post(() -> {
               if (DEBUG) {
                  LoggerFactory.getLogger(getClass()).debug("6. running job {} {}", id, this.hashCode());
               }
               // Older decoder jobs are interrupted on the post executor, the same thread that
               // reads and clears mPending elsewhere, so the list needs no lock.
               for (Interruptible i : mPending) {
                  i.interrupt();
               }
               mPending.clear();
               mPending.add(decoderJob);
               mCurrentJob = new BitmapJob(pool, id, lnf, loader, tag, task);

            });
            if (DEBUG) {
               LoggerFactory.getLogger(getClass()).debug("7. before await job {} {}", id, this.hashCode());
            }
            // Blocks the single worker thread until the decode finishes. Later actions of this
            // instance, including destroy, wait behind it.
            Result<BitmapLookAndFeel.AdvancedBitmapResult, std.concurrent.AsyncErr> rawResult = task.await();
            if (DEBUG) {
               LoggerFactory.getLogger(getClass()).debug("8. await result in isAdvanced {}", this.hashCode());
            }
            post(() -> {
               if (DEBUG) {
                  LoggerFactory.getLogger(getClass()).debug("9. in post result of load {} {}", id, this.hashCode());
               }
               // Invariant: the start action cleared mCurrentBitmap before this result, so a held
               // bitmap here means the ordering broke.
               if (mCurrentBitmap != null) {
                  throw new Panic();
               }
               // A stale result is still delivered as cancelled so the listener sees exactly one
               // onLoadComplete per started load. The decoded bitmap is then destroyed here
               // because no one accepts it.
               if (generation != mCurrentGeneration) {
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("10. generation expired, calling onLoadComplete with cancelled result {}", this.hashCode());
                  }
                  mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult.cancelled(), tag);
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("10a. generation expired, directly destroying underlying bitmap {}", this.hashCode());
                  }
                  if (rawResult.isOk() && rawResult.get().getBitmap().isPresent()) {
                     rawResult.get().getBitmap().get().destroy();
                  }
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("11. return {}", this.hashCode());
                  }
                  return;
               }
               if (rawResult.hasErr()) {
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("10. final err {}", this.hashCode());
                  }
                  // Executor errors are wrapped so the listener always gets an
                  // AdvancedBitmapResult, never a raw Err.
                  mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, rawResult.getErr())), tag);
               } else {
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("10. calling onLoadComplete with result {}", this.hashCode());
                  }
                  mCallback.onLoadComplete(rawResult.get(), tag);
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("11. remember bitmap {}", this.hashCode());
                  }
                  // The bitmap is remembered only after the listener returns, so it will be
                  // destroyed on the next load or on destroy. The listener must not destroy an
                  // accepted bitmap itself.
                  mCurrentBitmap = rawResult.get().getBitmap().asNullable();
               }
               mPending.clear();
            });
         });

      });
   }

   /**
    * Marks this instance as destroyed. The {@link std.concurrent.Interruptible}s are interrupted and
    * {@link BitmapResultLifecycleCallback#onDestroy()} will be called, after which the currently held
    * {@link IBitmap} is destroyed.
    */
   @Override
   public void destroy() {
      destroy(false);
   }

   /**
    * @param skipCallback if true, neither the callback is notified nor the currently held bitmap is destroyed
    */
   public synchronized void destroy(boolean skipCallback) {
      if (DEBUG) {
         LoggerFactory.getLogger(getClass()).debug("enqueue destroy {}", this.hashCode());
      }
      if (mDestroyed) {
         return;
      }

      post(() -> {
         if (DEBUG) {
            LoggerFactory.getLogger(getClass()).debug("post run destroy {}", this.hashCode());
         }
         // Two posted destroys can both pass the outer check, and only the first gets past this
         // flag.
         synchronized (this) {
            if (mDestroyed) {
               return;
            }
            mDestroyed = true;
         }

         // The generation is bumped so any result still in flight is treated as expired.
         mCurrentGeneration = GLOBAL_IDS.incrementAndGet();
         for (Interruptible i : mPending) {
            i.interrupt();
         }
         mPending.clear();
         // Queued behind pending actions so onDestroy follows any earlier result. Setting
         // mEndThread stops the worker after this action.
         addAction(() -> {
            // With skipCallback the held bitmap is not destroyed here, as from finalize.
            if (!skipCallback) {
               post(() -> {
                  if (DEBUG) {
                     LoggerFactory.getLogger(getClass()).debug("call onDestroy callback {}", this.hashCode());
                  }
                  mCallback.onDestroy();
                  IBitmap bmp = mCurrentBitmap;
                  if (bmp != null) {
                     bmp.destroy();
                     mCurrentBitmap = null;
                  }
               });
            }
            mEndThread.set(true);
         });
      });
   }

   /**
    * Cancels the current pending load request, but leaves this instance alive.
    */
   public synchronized void cancel() {
      if (DEBUG) {
         LoggerFactory.getLogger(getClass()).debug("enqueue cancel {}", this.hashCode());
      }
      post(() -> {
         if (DEBUG) {
            LoggerFactory.getLogger(getClass()).debug("run cancel {}", this.hashCode());
         }
         mCurrentGeneration = GLOBAL_IDS.incrementAndGet();
         for (Interruptible i : mPending) {
            i.interrupt();
         }
         mPending.clear();
      });
   }

   /**
    * Prioritizes the current job to Priority.Highest. Does nothing, if nothing was loaded before.
    * Use this if the underlying visual component becomes visible in a later stage.
    */
   public synchronized void onResume() {
      // mCurrentJob is set only on the post executor, so this check may see an earlier state than
      // a load that is still queued.
      if (mCurrentJob != null) {
         sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Highest);
      }
   }

   /**
    * Reprioritizes the current job to Priority.Lowest. Does nothing, if nothing was loaded before.
    * Use this if the underlying visual component is about to be no longer visible.
    */
   public synchronized void onPause() {
      if (mCurrentJob != null) {
         sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Lowest);
      }
   }

   public boolean isDestroyed() {
      return mDestroyed;
   }

   @Override
   protected synchronized void finalize() throws Throwable {
      try {
         // Uses skipCallback so that no callback or bitmap destruction is triggered from the
         // finalizer thread.
         if (!mDestroyed) {
            destroy(true);
         }
      } finally {
         super.finalize();
      }
   }
}
