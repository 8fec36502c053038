/*
 * Runs a function that yields a Result inside a FutureTask and lets more work be chained on its
 * outcome. When the InternalFutureTask completes, done() runs the callback tasks that whenDone and
 * its variants registered, each in its own executor, and then the futureIsDone hook. A chained
 * task's callable is a DoneFunction that reads the finished source result, turns every error into
 * an AsyncErr and hands it to the user function. Factories submit the future to an Executor and,
 * if the submission returns an error, fail the future with that error's exception form. The scope
 * variants also cancel or discard work once the scope becomes invalid.
 */
package std.concurrent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import std.Callable;
import std.Err;
import std.Function;
import std.Functions;
import std.Lang;
import std.None;
import std.RefObject;
import std.Result;

public class Task<Value>
    implements Interruptible
{
  /**
   * Hook that runs after the future completes and its callbacks have been dispatched; subclasses
   * override it to release their state.
   */
  protected void futureIsDone()
  {
  }

  /**
   * Returns this task rather than the callback task, so calls can be chained; any error is printed
   * on the main executor.
   */
  public Task<Value> logErr()
  {
    whenDone(Exec.inMain(), result ->
    {
      if(result.hasErr())
        result.getErr().print();
      return Result.none();
    });
    return this;
  }

  /**
   * @eq {@code logErr()}
   */
  @Deprecated
  public Task<Value> printOnError()
  {
    return logErr();
  }

  /**
   * Blocks until the task is done. Interruption and cancellation both come back as Interrupted,
   * and an exception thrown by the function comes back as Failed with its cause. Error results are
   * mapped through AsyncErr::failed.
   */
  public Result<Value, AsyncErr> await()
  {
    try
    {
      return mFuture.get()
                    .flatMapErr(AsyncErr::failed);
    }
    catch(InterruptedException | CancellationException e)
    {
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await has been interrupted - the Task may still be pending", e));
    }
    catch(ExecutionException e)
    {
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "the execution failed", e.getCause()));
    }
  }

  public Result<Value, AsyncErr> await(long timeout, TimeUnit unit)
  {
    try
    {
      return mFuture.get(timeout, unit)
                    .flatMapErr(AsyncErr::failed);
    }
    catch(InterruptedException | CancellationException e)
    {
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await has been interrupted - the Task may still be pending", e));
    }
    catch(ExecutionException e)
    {
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "the execution failed", e.getCause()));
    }
    catch(TimeoutException e)
    {
      // A timeout leaves the task running; it is reported with the Interrupted type, not as a
      // failure.
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await got a timeout - the Task may still be pending", e));
    }
  }

  /**
   * Blocks until the task is done.
   *
   * @return the value
   * @throws ExecutionException with the exception form of the error as cause, if the task failed
   */
  public Value get() throws InterruptedException, ExecutionException
  {
    Result<Value, ? extends Err<?>> res = mFuture.get();
    // A function that returns null completes the future with null, which is reported here as a
    // failure.
    if(res == null)
      throw new ExecutionException(new NullPointerException("the task returned null"));
    if(res.hasErr())
      throw new ExecutionException(res.getErr().asException());
    return res.get();
  }

  public Task<Value> assertOk()
  {
    // The stack is captured now, on the calling thread, because the callback runs later and
    // elsewhere and could not show where the assertion was placed.
    String stack = Lang.getCallStack();
    whenDone(Exec.inMain(), result ->
    {
      if(result.hasErr())
      {
        Lang.println("assertion violated: ");
        Lang.println(stack);
        result.getErr().print();

        // Submitted as a separate job, so result.assertOk runs on the main executor after the
        // diagnostics above have been printed.
        Exec.inMain().submit(() -> result.assertOk());
      }
      return Result.none();
    });
    return this;
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <Value, CommonType> Task<Value> withAllOfSameType(Executor exec, Function<Result<Value, ? extends Err<?>>, List<Result<CommonType, AsyncErr>>> func, Task<CommonType>... others)
  {
    // The raw cast reuses withAll; it holds because every source shares CommonType.
    return withAll(exec, (Function) func, others);
  }

  public static <Value> Task<Value> withAll(Executor exec, Function<Result<Value, ? extends Err<?>>, List<Result<?, AsyncErr>>> func, Task<?>... others)
  {
    // Slot i receives the result of others[i], so func sees results in argument order.
    // Arrays.asList is a view over this array, so func sees the slots that the callbacks filled.
    Result[] arr = new Result[others.length];
    Task<Value> future = new Task<>(() -> func.apply(Arrays.asList(arr)));

    // With no sources, no callback would ever submit the combined task, so it is submitted at once
    // and func gets an empty list.
    if(arr.length == 0)
    {
      Result<None, AsyncErr> result = exec.submit(future.getFuture());
      if(result.hasErr())
        future.getFuture()
              .setException(result.getErr()
                                  .asException());
      return future;
    }

    // Counts finished sources; only the callback that brings the count to others.length submits
    // the combined task, so it is submitted exactly once.
    AtomicInteger counter = new AtomicInteger();

    for(int i = 0; i < others.length; i++)
    {
      // Copied into an effectively final local so the lambda can capture it.
      int idx = i;
      Task<?> other = others[i];
      other.whenDone(Exec.blocking(), sourceResult ->
      {
        arr[idx] = sourceResult;
        if(counter.incrementAndGet() == others.length)
        {
          Result<None, AsyncErr> result = exec.submit(future.getFuture());
          if(result.hasErr())
            future.getFuture()
                  .setException(result.getErr()
                                      .asException());
        }
        return Result.none();
      });
    }
    return future;
  }

  /**
   * The task exists before submission, so a failed submit can still complete it with an exception,
   * and the caller gets a finished task instead of a pending one.
   */
  public static <Value> Task<Value> create(Executor executor, Callable<Result<Value, ? extends Err<?>>> func)
  {
    Task<Value> task = new Task<>(func);
    Result<None, AsyncErr> result = executor.submit(task.getFuture());
    if(result.hasErr())
      task.getFuture()
          .setException(result.getErr()
                              .asException());
    return task;
  }

  public static <Value> Task<Value> createIn(Scope pool, Exec.WhenOutOfScope m, Executor exec, Callable<Result<Value, ? extends Err<?>>> func)
  {
    // An already invalid scope yields, in every mode except Delay, a task completed at once with
    // an Ignored error whose function never runs. Delay falls through and submits as usual.
    if(!pool.isValid())
      switch(m)
      {
        case Discard:
        case Interrupt:
        case Ignore:
          //scope is already gone: return a task that is already finished as ignored
          Task<Value> t = new Task<Value>(() -> Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored)));
          t.getFuture()
           .set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored)));
          return t;
        case Delay:
          break;
      }

    Executor pExec = Exec.inScope(exec, m, pool);

    // This indirection lets Discard drop func later; once it is cleared, the task's call returns
    // an Ignored error instead of running func.
    InitFunction function = new InitFunction<Value>();
    Task<Value> future = new Task<Value>(function);
    function.init(func);

    Result<None, AsyncErr> result = pExec.submit(future.getFuture());
    if(result.hasErr())
      future.getFuture()
            .setException(result.getErr()
                                .asException());
    // When the scope becomes invalid, Discard cancels the task and clears the function, Interrupt
    // only cancels, and Ignore and Delay change nothing here.
    pool.addListener(pol ->
                     {
                       if(!pol.isValid())
                       {
                         switch(m)
                         {
                           case Discard:
                             future.interrupt();
                             function.clear();
                             break;
                           case Interrupt:
                             future.interrupt();
                             break;
                           case Ignore:
                             break;
                           case Delay:
                             break;
                           default:
                             throw new InternalError();
                         }
                       }
                     });
    return future;
  }

  /**
   * Its placeholder callable is never submitted here, so set is how it gets completed.
   */
  public static class SettableTask<Value>
      extends Task<Value>
  {
    SettableTask()
    {
      super(() -> null);
    }

    public static <T> SettableTask<T> create()
    {
      return new SettableTask<>();
    }

    public void set(Result<Value, AsyncErr> result)
    {
      super.mFuture.set(result);
    }
  }

  /**
   * Holds the function's Result; as an inner class instance, it lets done() reach this Task's
   * futureIsDone.
   */
  final Task<Value>.InternalFutureTask<Result<Value, ? extends Err<?>>> mFuture;
  private final Callable<Result<Value, ? extends Err<?>>> mFunction;

  /**
   * An Ok value and an AsyncErr error are stored as they are; any other error is wrapped as
   * Failed, so the stored error is always an AsyncErr.
   */
  public static <Value, E extends Err<?>> Task<Value> create(Result<Value, E> value)
  {
    SettableTask<Value> future = SettableTask.create();

    if(value.isOk())
    {
      future.set(Result.castOk(value));
    }
    else if(value.getErr() instanceof AsyncErr)
    {
      future.set((Result<Value, AsyncErr>)value);
    }
    else
    {
      future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, value.getErr())));
    }

    return future;
  }

  Task(Callable<Result<Value, ? extends  Err<?>>> c)
  {
    mFunction = c;
    mFuture = new InternalFutureTask<>(c);
  }

  /**
   * cancel(true) also interrupts the thread that runs the function, if it has started.
   */
  public void interrupt()
  {
    mFuture.cancel(true);
  }

  public boolean isInterrupted()
  {
    return mFuture.isCancelled();
  }

  Task<Value>.InternalFutureTask<Result<Value, ? extends Err<?>>> getFuture()
  {
    return mFuture;
  }

  /**
   * The DoneFunction has to exist before the Task it feeds, so it is given the source afterwards.
   * The new task then goes on this future's execution list, which done() runs, so it executes in
   * executor after this task finishes.
   */
  public <NewRes> Task<NewRes> whenDone(Executor executor, Function<Result<NewRes, ? extends  Err<?>>, Result<Value, AsyncErr>> function)
  {
    DoneFunction<NewRes, Value> doneFunction = new DoneFunction<>();
    Task<NewRes> newFuture = new Task<>(doneFunction);
    doneFunction.init(this, function);
    mFuture.addCallbackTask(executor, newFuture);
    return newFuture;
  }

  public <NewRes> Task<NewRes> whenDoneIn(Scope scope, Exec.WhenOutOfScope m, Executor executor, Function<Result<NewRes, ? extends  Err<?>>, Result<Value, AsyncErr>> function)
  {
    DoneFunction<NewRes, Value> doneFunction = new DoneFunction<>();
    Task<NewRes> newFuture = new Task<>(doneFunction);
    doneFunction.init(this, function);

    // Runs through a scope-aware executor; the listener below handles invalidation as createIn
    // does and also clears the DoneFunction under Discard.
    Executor pExec = Exec.inScope(executor, m, scope);

    mFuture.addCallbackTask(pExec, newFuture);

    scope.addListener(pol ->
                      {
                        if(!pol.isValid())
                        {
                          switch(m)
                          {
                            case Discard:
                              newFuture.interrupt();
                              doneFunction.clear();
                              break;
                            case Interrupt:
                              newFuture.interrupt();
                              break;
                            case Ignore:
                              break;
                            case Delay:
                              break;
                            default:
                              throw new InternalError();
                          }
                        }
                      });

    return newFuture;
  }

  /**
   * Flattens a function that returns a task: when that task finishes, its result completes
   * newFuture, and an exception thrown by function completes it as Failed.
   */
  public <B> Task<B> whenDoneWithTask(Executor executor, Function<Task<B>, Result<Value, AsyncErr>> function)
  {
    SettableTask<B> newFuture = SettableTask.create();

    whenDone(executor, res ->
             {
               try
               {
                 function.apply(res)
                         .whenDone(executor, v ->
                         {
                           newFuture.set(v);
                           return Result.none();
                         });
               }
               catch(Throwable e)
               {
                 newFuture.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
               }
               return Result.none();
             });
    return newFuture;
  }

  @SuppressWarnings("unchecked")
  public static <NewRes, A, B> Task<NewRes> withAll(Executor executor, Task<A> f1, Task<B> f2, Functions.Function2<Result<NewRes, ? extends Err<?>>, Result<A, AsyncErr>, Result<B, AsyncErr>> function)

  {
    // Index 0 holds f1's result and index 1 holds f2's, following the argument order given to
    // withAll.
    return Task.withAll(executor, list -> function.apply((Result<A, AsyncErr>)list.get(0), (Result<B, AsyncErr>)list.get(1)), f1, f2);
  }

  /**
   * Returns a {@link TaskWithProgress}, whose function gets an additional progress context.
   * <p>
   * See also {@link Task#whenDone(Executor, Function)}.
   *
   * @param executor where to execute the method function
   * @param clazz    {@link Class} argument to allow type inference
   * @param function the function to execute in executor
   * @param <NewRes> the new result
   * @param <P>      the progress data type
   * @return the task
   */
  public <NewRes, P> TaskWithProgress<NewRes, P> whenDone(Executor executor, Class<P> clazz, TaskWithProgress.ProgressFunctionWithResult<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>, P> function)
  {
    // The callable needs the new task's context, which exists only after construction; the
    // reference is set before the task is registered, so it is filled by the time the callable
    // runs.
    RefObject<TaskWithProgress<NewRes, P>> ref = new RefObject<>();

    TaskWithProgress<NewRes, P> newTask = new TaskWithProgress<>(() ->
                                                                 {
                                                                   try
                                                                   {
                                                                     // Runs only after this task has finished, so get
                                                                     // returns without waiting; errors that are not
                                                                     // AsyncErr are wrapped as Failed before function
                                                                     // sees them.
                                                                     Result<Value, ? extends Err<?>> res = mFuture.get();
                                                                     if(res.hasErr())
                                                                     {
                                                                       if(res.getErr() instanceof AsyncErr)
                                                                       {
                                                                         return function.apply(ref.get()
                                                                                                  .getContext(), (Result<Value, AsyncErr>)res);
                                                                       }
                                                                       else
                                                                       {
                                                                         return function.apply(ref.get()
                                                                                                  .getContext(), Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, res.getErr())));
                                                                       }
                                                                     }
                                                                     else
                                                                     {
                                                                       return function.apply(ref.get()
                                                                                                .getContext(), Result.castOk(res));
                                                                     }
                                                                   }
                                                                   catch(InterruptedException e)
                                                                   {
                                                                     // Every exception branch returns an error directly,
                                                                     // so function is not called when the source was
                                                                     // interrupted, failed or cancelled.
                                                                     return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                                                                   }
                                                                   catch(ExecutionException e)
                                                                   {
                                                                     return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e.getCause()));
                                                                   }
                                                                   catch(CancellationException e)
                                                                   {
                                                                     return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                                                                   }
                                                                   catch(Throwable t)
                                                                   {
                                                                     return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
                                                                   }
                                                                 }, null);
    ref.set(newTask);
    mFuture.addCallbackTask(executor, newTask);

    return newTask;
  }

  class InternalFutureTask<V>
      extends FutureTask<V>
  {
    /**
     * Holds the callback tasks registered through addCallbackTask until the future is done.
     */
    private final DeferredExecutionList mExecutionList = new DeferredExecutionList();

    public InternalFutureTask(Callable<V> callable)
    {
      super(callable);
    }

    /**
     * Runs on any kind of completion, cancellation included: the callbacks first, then the
     * futureIsDone hook.
     */
    @Override
    protected void done()
    {
      super.done();
      mExecutionList.execute();
      futureIsDone();
    }

    void addCallbackTask(Executor executor, Task<?> task)
    {
      mExecutionList.addOrExecute(executor, task);
    }

    /**
     * Overridden so code elsewhere in this package can call FutureTask's protected set and
     * setException.
     */
    @Override
    protected void set(V v)
    {
      super.set(v);
    }

    @Override
    protected void setException(Throwable t)
    {
      super.setException(t);
    }
  }

  /**
   * The callable behind each whenDone task: it reads the finished source result, normalizes its
   * error to AsyncErr and applies the user function.
   */
  private static final class DoneFunction<NewRes, Value>
      implements Callable<Result<NewRes, ? extends Err<?>>>
  {
    private Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> mFunc;
    private Task<Value>                                                         mSourceTask;

    void init(Task<Value> sourceFuture, Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> func)
    {
      mFunc = func;
      mSourceTask = sourceFuture;
    }

    /**
     * Drops both references, so a discarded chain no longer holds the source or the function; a
     * later call returns an Ignored error.
     */
    void clear()
    {
      mFunc = null;
      mSourceTask = null;
    }

    @Override
    public Result<NewRes, ? extends Err<?>> call()
    {
      // Each field is read once into a local, so a concurrent clear cannot null it between the
      // check and its use.
      Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> func = mFunc;
      Task<Value> task = mSourceTask;
      if(func!=null&&task!=null)
      {
        Result<Value, ? extends Err<?>> res;
        try
        {
          res = task.mFuture.get();
          if(res==null)
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "the task returned null, which is not allowed"));

          if(res.hasErr()&&!(res.getErr() instanceof AsyncErr))
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, res.getErr()));

        }
        catch(InterruptedException e)
        {
          // Only an interrupted wait skips the function; every other failure becomes an error
          // result that is passed on.
          return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
        }
        catch(ExecutionException e)
        {
          // A cancellation that arrives as the cause is reported as Ignored, the same as a direct
          // cancellation below.
          if(e.getCause() instanceof CancellationException)
          {
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
          }
          else
          {
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e.getCause()));
          }
        }
        catch(CancellationException e)
        {
          res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
        }
        catch(Throwable t)
        {
          res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
        }

        // The unchecked cast holds because every error branch above produces an AsyncErr.
        return func.apply((Result<Value, AsyncErr>)res);
      }
      return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "function has been discarded"));
    }
  }

  /**
   * Indirection used by createIn, so Discard can release the function that was submitted.
   */
  private static final class InitFunction<Value>
      implements Callable<Result<Value, ? extends Err<?>>>
  {
    private Callable<Result<Value, ? extends Err<?>>> mDelegate;

    void init(Callable<Result<Value, ? extends Err<?>>> delegate)
    {
      mDelegate = delegate;
    }

    void clear()
    {
      mDelegate = null;
    }

    @Override
    public Result<Value, ? extends Err<?>> call()
    {
      Callable<Result<Value, ? extends Err<?>>> delegate = mDelegate;
      if(delegate!=null)
        return delegate.call();
      else
        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "function has been discarded"));
    }
  }

}
