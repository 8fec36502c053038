/*
 * Decodes bitmaps on a pool of worker threads and serves queued jobs front first, so the job most
 * recently added or prioritized runs next. add registers a DecoderJob, or requeues the one already
 * waiting under the same id, releases one semaphore permit and moves the job to the front. Each
 * worker submitted by spawnDecoderJob waits for one permit, takes the head of the shared list and
 * runs it. A job leaves the list once a worker takes it, so later prioritize or cancel calls no
 * longer find it. Callers get results through tasks made by DecoderJob.createTask.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.AdvancedBitmapResult;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.TaskWithProgress;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Goal is to decode bitmaps by priority.
 */
class AsyncBitmapPriorityQueue {
   /**
    * One decode request shared by every caller that asks for the same job id; all tasks handed out
    * by createTask complete with the same result.
    */
   static class DecoderJob implements Interruptible {
      private final long mId;
      private final DataSourcePool mPool;
      private final Id mDSId;
      private final BitmapLookAndFeel<?> mLnF;
      private final BitmapLookAndFeel.BitmapLoader mLoader;
      /**
       * Its monitor also guards mResult, so a task created after execute has finished is completed
       * at once instead of waiting forever.
       */
      private final List<TaskWithProgress.SettableTaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float>> mTasks;
      private AdvancedBitmapResult mResult = null;
      private TaskWithProgress<AdvancedBitmapResult, Float> mGenerateTask;

      private DecoderJob(long id, DataSourcePool pool, Id dsId, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader) {
         mId = id;
         mPool = pool;
         mDSId = dsId;
         mLnF = lnf;
         mLoader = loader;
         mTasks = new ArrayList<>();
      }

      /**
       * A task created after execute has stored its result is set immediately; a task created
       * before that is set later by execute.
       */
      public TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> createTask() {
         synchronized (mTasks) {
            final TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> res = TaskWithProgress.SettableTaskWithProgress.create();
            mTasks.add(res);
            if (mResult != null) {
               res.set(Result.ok(mResult));
            }
            return res;
         }
      }

      private void execute() {
         // A ready thumbnail skips generation; only a null result starts the look-and-feel's
         // asynchronous generation, which this worker thread then blocks on.
         AdvancedBitmapResult res = mLnF.decodeThumbnail(mPool, mDSId);
         if (res == null) {
            mGenerateTask = mLnF.asyncExecute(mPool, mDSId, mLoader);
            Result<AdvancedBitmapResult, std.concurrent.AsyncErr> gen = mGenerateTask.await();
            if (gen.isOk()) {
               res = gen.get();
            } else {
               // A failed generation still completes the callers' tasks, with a failed result
               // carrying the executor error, so none of them stays pending.
               res = AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, gen.getErr()));
            }
         }


         synchronized (mTasks) {
            mResult = res;
            for (TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> t : mTasks) {
               t.set(Result.ok(res));
            }
         }
      }

      /**
       * Interrupts the running generation, if one was started, and every task handed out so far.
       */
      void cancel() {
         synchronized (mTasks) {
            if (mGenerateTask != null) {
               mGenerateTask.interrupt();
            }

            for (TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> tasks : mTasks) {
               tasks.interrupt();
            }
         }
      }

      @Override
      public void interrupt() {
         cancel();
      }
   }

   public enum Priority {Lowest, Highest}

   private final ThreadGroup mThreads;
   private final LinkedList<DecoderJob> mJobs;
   private final Executor mExecutor;
   private final Semaphore mSemaphore;


   AsyncBitmapPriorityQueue() {
      mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());
      mJobs = new LinkedList<>();

      // One processor is left free where possible: 8 processors give 7 workers, while 1 or 2 give
      // 1.
      final int procs = Runtime.getRuntime().availableProcessors();
      final int poolMax = Math.max(1, procs - 1);
      mExecutor = Exec.from(new ForkedExecutorService(poolMax, mThreads));
      // Starts with no permits and each add releases one, so a worker blocks until a job has been
      // queued.
      mSemaphore = new Semaphore(0);
   }

   /**
    * The worker does not pick a job when it is submitted: once it has a permit it runs whatever is
    * at the head of the list, and does nothing if the list is empty, for example after that job
    * was cancelled.
    */
   void spawnDecoderJob() {
      mExecutor.submit(() -> {
         try {
            mSemaphore.acquire(1);
         } catch (InterruptedException e) {
            return;
         }

         DecoderJob decoder;
         synchronized (mJobs) {
            decoder = pull();
         }

         if (decoder != null) {
            decoder.execute();
         }
      });
   }

   /**
    * A known id reuses its queued DecoderJob and submits no new worker; a new id gets a new job
    * and one new worker. In both cases the job ends up at the front, and the returned job is what
    * callers create tasks from.
    */
   DecoderJob add(long jobId, DataSourcePool pool, Id dsId, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader) {
      DecoderJob decoder;
      synchronized (mJobs) {
         decoder = pull(jobId);
         if (decoder == null) {
            decoder = new DecoderJob(jobId, pool, dsId, lnf, loader);
            spawnDecoderJob();
         }

         mJobs.addLast(decoder);
         mSemaphore.release(1);
         prioritize(jobId, Priority.Highest);

         return decoder;
      }
   }


   /**
    * Removes and returns the first queued job with this id, or null if no such job is in the list.
    */
   @Nullable
   private DecoderJob pull(long jobId) {
      synchronized (mJobs) {
         Iterator<DecoderJob> iter = mJobs.iterator();
         while (iter.hasNext()) {
            DecoderJob decoderJob = iter.next();
            if (decoderJob.mId == jobId) {
               iter.remove();
               return decoderJob;
            }
         }
      }
      return null;
   }

   @Nullable
   private DecoderJob pull() {
      synchronized (mJobs) {
         if (mJobs.size() > 0) {
            return mJobs.removeFirst();
         }
      }
      return null;
   }

   /**
    * Unknown ids, including jobs a worker has already taken, are ignored.
    */
   void prioritize(long jobId, Priority px) {
      synchronized (mJobs) {
         DecoderJob decoderJob = pull(jobId);
         if (decoderJob == null) {
            return;
         }

         switch (px) {
            case Lowest:
               mJobs.addLast(decoderJob);
               break;
            case Highest:
               mJobs.addFirst(decoderJob);
               break;
         }
      }
   }

   /**
    * Only a job still in the list is cancelled; one a worker has already taken is not found here
    * and keeps running.
    */
   void cancel(long jobId) {
      synchronized (mJobs) {
         DecoderJob decoderJob = pull(jobId);
         if (decoderJob != null) {
            decoderJob.cancel();
         }
      }
   }

   /**
    * Lists the data source ids of the queued jobs in queue order, one per line.
    */
   @Override
   public String toString() {
      final StringBuilder buf = new StringBuilder();
      synchronized (mJobs) {
         for (DecoderJob job : mJobs) {
            buf.append(job.mDSId.toDebug()).append('\n');
         }
      }
      return buf.toString();
   }
}
