/*
 * Holds either a success value or an error in an immutable object. A flag, not null, picks the
 * branch, so ok(null) and err(null) are both possible. The factories build results, and accessors
 * such as get and getErr read one branch and throw Panic on the other. map, flatMap and match hand
 * each function only the branch that is set and pass the other through under the new type. An
 * error that is an Err or a Throwable becomes the cause of a Panic, the exception in a log line or
 * the result of asException.
 */
package std;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * Either a value (ok) or an error (err).
 *
 * @param <Value> type of the value
 * @param <E>     type of the error
 */
public final class Result<Value, E> {
  private final Value mValue;
  private final E mErr;
  /**
   * Decides which of mValue and mErr counts; every construction in this class passes null for the
   * other side.
   */
  private final boolean mOk;

  private Result(Value value, E err, boolean ok) {
    mValue = value;
    mErr = err;
    mOk = ok;
  }

  // -- factories

  public static <Value1, Err1> Result<Value1, Err1> ok(Value1 value) {
    return new Result<>(value, null, true);
  }

  public static <Value1, Err1> Result<Value1, Err1> err(Err1 err) {
    return new Result<>(null, err, false);
  }

  /**
   * Carries over the error of another result.
   *
   * @throws Panic if the given result has no error
   */
  public static <Value1, Err1> Result<Value1, Err1> err(Result<?, ? extends Err1> result) throws Panic {
    return castErr(result);
  }

  /**
   * Carries over the error of another result, whose value type differs.
   *
   * @throws Panic if the given result has no error
   */
  public static <Value1, Err1> Result<Value1, Err1> castErr(Result<?, ? extends Err1> result) throws Panic {
    if (result.mOk) {
      throw new Panic("result has no error");
    }
    // A new object is built instead of casting result, so the value type changes without an
    // unchecked cast; the error object itself is shared.
    return new Result<>(null, result.mErr, false);
  }

  /**
   * Carries over the value of another result, whose error type differs.
   *
   * @throws Panic if the given result has an error
   */
  public static <Value1, Err1> Result<Value1, Err1> castOk(Result<? extends Value1, ?> result) throws Panic {
    if (!result.mOk) {
      // The error is attached as the cause when it is an Err or a Throwable, so the Panic's stack
      // trace shows where the failure began.
      throw new Panic("result has an error: " + result.mErr, asThrowable(result.mErr));
    }
    return new Result<>(result.mValue, null, true);
  }

  /**
   * @return an ok result holding {@link None#NIL}
   */
  public static <Err1> Result<None, Err1> none() {
    return new Result<>(None.NIL, null, true);
  }

  /**
   * An ok result without a meaningful value ({@link None#NIL}), for results whose value is not
   * used.
   */
  @SuppressWarnings("unchecked")
  public static <Value1, Err1> Result<Value1, Err1> noValue() {
    // The cast is unchecked and erased, so the stored value is None.NIL whatever Value1 is.
    return new Result<>((Value1) None.NIL, null, true);
  }

  /**
   * An ok result that can never carry an error; its value is {@link None#NIL}.
   */
  @SuppressWarnings("unchecked")
  public static <Value1> Result<Value1, None> noError() {
    return new Result<>((Value1) None.NIL, null, true);
  }

  // -- state

  public boolean isOk() {
    return mOk;
  }

  public boolean hasErr() {
    return !mOk;
  }

  /**
   * @return true if this holds an {@link Err} of the given type
   */
  public boolean isErr(Object type) {
    // Returns false for any ok result and for errors that are not Err instances; otherwise it
    // compares the Err's type using Lang.equals.
    return !mOk && mErr instanceof Err && Lang.equals(((Err<?>) mErr).getType(), type);
  }

  /**
   * @return the value
   * @throws Panic if this holds an error
   */
  public Value get() throws Panic {
    if (!mOk) {
      throw new Panic("result has an error: " + mErr, asThrowable(mErr));
    }
    return mValue;
  }

  /**
   * @return the value, or the fallback if this holds an error
   */
  public Value get(Value fallback) {
    return mOk ? mValue : fallback;
  }

  public Value getOrDefault(Value fallback) {
    return mOk ? mValue : fallback;
  }

  /**
   * @return the value
   * @throws X the exception made from the error, if this holds an error
   */
  public <X extends Throwable> Value getOrThrow(Function<X, E> exceptionFactory) throws X {
    if (!mOk) {
      // The factory receives the raw error and whatever it returns is thrown, so a null return
      // would raise NullPointerException here.
      throw exceptionFactory.apply(mErr);
    }
    return mValue;
  }

  /**
   * @return the value
   * @throws X the exception made from the exception form of the error (see
   *           {@link #asException()}), if this holds an error
   */
  public <X extends Throwable> Value getOrThrowCause(Function<X, Throwable> exceptionFactory) throws X {
    if (!mOk) {
      throw exceptionFactory.apply(asException());
    }
    return mValue;
  }

  /**
   * @return the error as exception: an {@link Err} as {@link Err.ErrException}, a runtime
   * exception as it is, anything else wrapped into a {@link Panic}
   * @throws Panic if this holds a value
   */
  public RuntimeException asException() throws Panic {
    if (mOk) {
      throw new Panic("result has no error");
    }
    if (mErr instanceof Err) {
      return ((Err<?>) mErr).asException();
    }
    if (mErr instanceof RuntimeException) {
      return (RuntimeException) mErr;
    }
    // Catches everything that is neither an Err nor a RuntimeException. A checked exception e
    // becomes a RuntimeException whose message is e.toString() and whose cause is e; an error that
    // is a String becomes a RuntimeException with that text and no cause.
    return new RuntimeException(String.valueOf(mErr), mErr instanceof Throwable ? (Throwable) mErr : null);
  }

  /**
   * @return the error
   * @throws Panic if this holds a value
   */
  @NotNull
  public E getErr() throws Panic {
    if (mOk) {
      throw new Panic("result has no error");
    }
    return mErr;
  }

  /**
   * @return this
   * @throws Panic if this holds an error
   */
  public Result<Value, E> assertOk() throws Panic {
    if (!mOk) {
      throw new Panic("assertion failed, result has an error: " + mErr, asThrowable(mErr));
    }
    return this;
  }

  /**
   * Logs the error, if any.
   *
   * @return this
   */
  public Result<Value, E> logErr() {
    if (!mOk) {
      // The error fills the placeholder, and SLF4J treats a trailing Throwable argument as the
      // exception whose stack trace it prints.
      LoggerFactory.getLogger(Result.class).warn("unhandled error: {}", mErr, asThrowable(mErr));
    }
    return this;
  }

  /**
   * Calls the procedure with the value, if this holds one.
   *
   * @return this
   */
  public Result<Value, E> onOk(Procedure<Value> p) {
    if (mOk) {
      p.apply(mValue);
    }
    return this;
  }

  /**
   * Calls the procedure with the error, if this holds one.
   *
   * @return this
   */
  public Result<Value, E> onErr(Procedure<E> p) {
    if (!mOk) {
      p.apply(mErr);
    }
    return this;
  }

  // -- transformations

  public <R> Result<R, E> map(Function<R, Value> f) {
    // The error branch builds a new Result rather than returning this, because the value type
    // changes from Value to R.
    return mOk ? ok(f.apply(mValue)) : new Result<>(null, mErr, false);
  }

  public <E2> Result<Value, E2> mapErr(Function<E2, E> f) {
    return mOk ? new Result<>(mValue, null, true) : err(f.apply(mErr));
  }

  public <R> Result<R, E> flatMap(Function<Result<R, E>, Value> f) {
    // Unlike map, f returns a whole Result, which is passed on as it is, so f can fail by itself.
    return mOk ? f.apply(mValue) : new Result<>(null, mErr, false);
  }

  public <E2> Result<Value, E2> flatMapErr(Function<Result<Value, E2>, E> f) {
    return mOk ? new Result<>(mValue, null, true) : f.apply(mErr);
  }

  /**
   * Same as {@link #flatMap(Function)}.
   */
  public <R> Result<R, E> ifOk(Function<Result<R, E>, Value> f) {
    return flatMap(f);
  }

  /**
   * Same as {@link #flatMapErr(Function)}.
   */
  public <E2> Result<Value, E2> ifErr(Function<Result<Value, E2>, E> f) {
    return flatMapErr(f);
  }

  /**
   * Same as {@link #flatMap(Function)}.
   */
  public <R> Result<R, E> match(Function<Result<R, E>, Value> ok) {
    return flatMap(ok);
  }

  /**
   * Applies one of the functions, depending on whether this holds a value or an error.
   */
  public <R> R match(Function<R, Value> ok, Function<R, E> err) {
    return mOk ? ok.apply(mValue) : err.apply(mErr);
  }

  /**
   * Like {@link #match(Function, Function)}, for functions that return results.
   */
  public <R, E2> Result<R, E2> matchR(Function<Result<R, E2>, Value> ok, Function<Result<R, E2>, E> err) {
    return mOk ? ok.apply(mValue) : err.apply(mErr);
  }

  /**
   * Applies the function to this result as a whole.
   */
  public <R> R let(Function<R, Result<Value, E>> f) {
    return f.apply(this);
  }

  /**
   * Turns an ok result into an error, if the condition holds for its value.
   */
  public Result<Value, E> failIf(Predicate<Value> condition, Supplier<E> err) {
    // The condition is tested only on ok results, and the supplier is called only once the
    // condition holds.
    if (mOk && condition.apply(mValue)) {
      return err(err.get());
    }
    return this;
  }

  /**
   * Turns an error into an ok result with the given value, if the condition holds for the error.
   */
  public Result<Value, E> recoverIf(Predicate<E> condition, Value value) {
    if (!mOk && condition.apply(mErr)) {
      // Ok results are returned unchanged, and the condition is never called on them.
      return ok(value);
    }
    return this;
  }

  /**
   * Returns null for errors that are neither Err nor Throwable, so Panic and log calls then get no
   * cause.
   */
  private static Throwable asThrowable(Object err) {
    if (err instanceof Err) {
      return ((Err<?>) err).asException();
    }
    if (err instanceof Throwable) {
      return (Throwable) err;
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Result)) {
      return false;
    }
    Result<?, ?> r = (Result<?, ?>) o;
    // Compares the unused branch too, but it is null on both sides, so only the active value or
    // error decides.
    return mOk == r.mOk && Lang.equals(mValue, r.mValue) && Lang.equals(mErr, r.mErr);
  }

  @Override
  public int hashCode() {
    // The constants for null keep ok(null), which hashes to 1, apart from err(null), which hashes
    // to 2. An error is multiplied by 31, so an error object hashing to 3 gives 93, while ok of
    // the same object gives 3.
    return mOk ? (mValue == null ? 1 : mValue.hashCode()) : (mErr == null ? 2 : 31 * mErr.hashCode());
  }

  @Override
  public String toString() {
    // ok(5) prints as "ok(5)" and err("x") as "err(x)".
    return mOk ? "ok(" + mValue + ")" : "err(" + mErr + ")";
  }
}
