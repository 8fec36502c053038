/*
 * Extends Task so the running function can report progress through a TaskContext. Each published
 * value goes first to an optional synchronous consumer on the publishing thread, then is submitted
 * to the executor of each listener added with withProgress. When the future completes,
 * futureIsDone drops the listeners and the synchronous consumer, so those registered before
 * completion receive nothing more.
 */
package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.Callable;
import std.Err;
import std.None;
import std.RefObject;
import std.Result;

public class TaskWithProgress<V, P>
    extends Task<V>
{
  /**
   * Completed only through set, and it has no synchronous progress consumer.
   */
  public static final class SettableTaskWithProgress<Value, Progress>
      extends TaskWithProgress<Value, Progress>
  {
    SettableTaskWithProgress()
    {
      super(() -> null, null);
    }

    public static <V, P> SettableTaskWithProgress<V, P> create()
    {
      return new SettableTaskWithProgress<>();
    }

    public void set(Result<Value, AsyncErr> result)
    {
      super.mFuture.set(result);
    }
  }

  public interface ProgressFunctionWithResult<R, V, P>
  {
    R apply(TaskContext<P> ctx, V prevResult);
  }

  public interface ProgressFunction<R, P>
  {
    R apply(TaskContext<P> ctx);
  }

  public interface ProgressConsumer<P>
  {
    void onProgress(Interruptible interruptible, P progress);
  }

  private static class ProgressListener<P>
  {
    final Executor         executor;
    final ProgressConsumer<P> consumer;

    public ProgressListener(Executor executor, ProgressConsumer<P> consumer)
    {
      this.executor = executor;
      this.consumer = consumer;
    }
  }

  private final List<ProgressListener<P>> mListener = new ArrayList<>();
  private       ProgressConsumer<P>       mSynchronousCallback;
  private final TaskContext<P> mContext;

  TaskWithProgress(Callable<Result<V, ? extends Err<?>>> c, ProgressConsumer<P> progress)
  {
    super(c);
    mSynchronousCallback = progress;
    mContext = new TaskContext<P>()
    {

      @Override
      public void publishProgress(P value)
      {
        if(mSynchronousCallback!=null)
          mSynchronousCallback.onProgress(TaskWithProgress.this, value);

        // The listeners are copied under the lock, so withProgress can add one during dispatch and
        // the submissions happen without holding the lock.
        List<ProgressListener<P>> cpy;
        synchronized(mListener)
        {
          cpy = new ArrayList<>(mListener);
        }

        for(ProgressListener<P> l : cpy)
        {
          l.executor.submit(() -> l.consumer.onProgress(TaskWithProgress.this, value));
        }
      }

      @Override
      public boolean isInterrupted()
      {
        // True once the task's future has been cancelled, for example by interrupt.
        return TaskWithProgress.this.getFuture()
                                    .isCancelled();
      }
    };
  }

  public static <Value, P> TaskWithProgress<Value, P> create(Executor executor, Class<P> clazz, ProgressFunction<Result<Value, ? extends Err<?>>, P> function)
  {
    return create(executor, clazz, function, null);
  }

  public static <Value, P> TaskWithProgress<Value, P> create(Executor executor, Class<P> clazz, ProgressFunction<Result<Value, ? extends Err<?>>, P> function, ProgressConsumer<P> progress)
  {
    // The function needs the task's own context, so it reaches the task through a reference that
    // is set right after construction and before submission.
    RefObject<TaskWithProgress<Value, P>> ref = new RefObject<>();

    TaskWithProgress<Value, P> newTask = new TaskWithProgress<>(() -> function.apply(ref.get()
                                                                                        .getContext()), progress);
    ref.set(newTask);
    Result<None, AsyncErr> result = executor.submit(newTask.getFuture());
    if(result.hasErr())
      newTask.getFuture()
             .setException(result.getErr()
                                 .asException());
    return newTask;
  }

  @Override
  protected void futureIsDone()
  {
    super.futureIsDone();

    synchronized(mListener)
    {
      mListener.clear();
    }
    // Released so that nothing is called synchronously after completion.
    mSynchronousCallback = null;
  }

  TaskContext<P> getContext()
  {
    return mContext;
  }

  /**
   * Only progress published after this call reaches the consumer; returns this for chaining.
   */
  public TaskWithProgress<V, P> withProgress(Executor executor, ProgressConsumer<P> progress)
  {
    synchronized(mListener)
    {
      mListener.add(new ProgressListener<>(executor, progress));
      return this;
    }
  }
}
