package std;

import org.jetbrains.annotations.NotNull;

/**
 * Thin wrapper that forwards every call to the Result it holds; the static factories return plain
 * Result values.
 */
public class TypedResult<Value, Err> {
  final private Result<Value, Err> mResult;

  /**
   * The result is stored as given and not copied.
   */
  public TypedResult(Result<Value, Err > mResult) {
    this.mResult = mResult;
  }

  /**
   * Asserts that this contains no error, otherwise {@link Panic} is thrown.
   * @return The contained result
   * @throws Panic if self contains an error
   */
  public Result<Value, Err> assertOk() throws Panic {
    return mResult.assertOk();
  }

  /**
   * @return {@code true} if self contains no error, else {@code false}
   */
  public boolean isOk() {
    return mResult.isOk();
  }

  /**
   * Maps self to new {@link Result<OtherRes, Err>}
   * @param supplier a {@link Function<Result, Value>} transformes the value from type Result1 to Result2
   * @param <OtherRes> The new Result type
   * @return {@link Result<OtherRes, Err>}
   */
  public <OtherRes> Result<OtherRes, Err> flatMap(@NotNull Function<Result<OtherRes, Err>, Value> supplier) {
    return mResult.flatMap(supplier);
  }

  /**
   * Maps self to new {@link Result<Value, OtherErr>}
   * @param supplier a {@link Function<Result, Err>} transformes the value from type Result1 to Result2
   * @param <OtherErr> The new Err type
   * @return {@link Result<Value, OtherErr>}
   */
  public <OtherErr> Result<Value, OtherErr> flatMapErr(@NotNull Function<Result<Value, OtherErr>, Err> supplier) {
    return mResult.flatMapErr(supplier);
  }

  /**
   * @return {@code true} if self contains a error
   */
  public boolean hasErr() {
    return mResult.hasErr();
  }

  /**
   *
   * @return the error
   * @throws Panic if self is ok
   */
  @NotNull
  public Err getErr() throws Panic {
    return mResult.getErr();
  }

  /**
   * @param fallback used only if self contains an error
   */
  @NotNull public Value get(@NotNull Value fallback) {
    return mResult.get(fallback);
  }

  /**
   * @return the value
   * @throws Panic if self contains an error
   */
  @NotNull
  public Value get() throws Panic {
    return mResult.get();
  }

  /**
   * @param result unpacks the given result
   * @param <Value1> the type of the internal value
   * @param <Err1> the type of the internal error
   * @return a new result holding an error
   * @throws Panic if the given result has no error
   */
  public static <Value1, Err1> Result<Value1, Err1> err(Result<?, Err1> result) throws Panic {
    // Carries over the error of another result; throws Panic when that result has no error.
    return Result.err(result);
  }

  /**
   * @param err the value
   * @param <Value1> the type of the internal value
   * @param <Err1> the type of the internal error
   * @return a new result holding an error
   */
  public static <Value1, Err1> Result<Value1, Err1> err(Err1 err) {
    return Result.err(err);
  }

  /**
   * This is only for convenience, otherwise, this result is useless.
   * @param <Value1> the type of the internal value
   * @return a new result
   */
  public static <Value1> Result<Value1, None> noError() {
    return Result.noError();
  }

  /**
   * This is only for convenience, otherwise, this result is useless.
   * @param <Err1> the type of the internal error
   * @return a new result
   */
  public static <Err1> Result<None, Err1> none() {
    return Result.none();
  }

  /**
   * @param result unpacks the given result
   * @param <Value1> the type of the internal value
   * @param <Err1> the type of the internal error
   * @return a new result holding the value
   * @throws Panic if the given result has no value
   */
  public static <Value1, Err1> Result<Value1, Err1> ok(Result<Value1, ?> result) throws Panic {
    // Carries over the value of another result; throws Panic when it holds an error.
    return Result.castOk(result);
  }

  /**
   * @param value the value
   * @param <Value1> the type of the internal value
   * @param <Err1> the type of the internal error
   * @return a new result holding the value
   */
  @NotNull
  public static <Value1, Err1> Result<Value1, Err1> ok(@NotNull Value1 value) {
    return Result.ok(value);
  }

}
