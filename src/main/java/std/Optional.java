/*
 * Holds a value or nothing, with null standing for nothing, so an Optional never carries a null.
 * All empty optionals share the one NONE instance, and the factories, getters and map functions
 * decide presence by a null check on mValue.
 */
package std;

import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * A value that may be absent. {@link #some(Object)} accepts null and then yields an absent value.
 */
public final class Optional<T> {
  /**
   * One untyped instance serves every T, since it holds no value for the cast to contradict.
   */
  private static final Optional<?> NONE = new Optional<>(null);

  @Nullable
  private final T mValue;

  private Optional(@Nullable T value) {
    mValue = value;
  }

  /**
   * @return an optional holding the value, or none, if the value is null
   */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> some(@Nullable T value) {
    if (value == null) {
      return (Optional<T>) NONE;
    }
    return new Optional<>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Optional<T> none() {
    return (Optional<T>) NONE;
  }

  public boolean isPresent() {
    return mValue != null;
  }

  public boolean isEmpty() {
    return mValue == null;
  }

  /**
   * @return the value
   * @throws Panic if no value is present
   */
  public T get() throws Panic {
    // Throws Panic rather than returning null.
    if (mValue == null) {
      throw new Panic(new NoSuchElementException("optional has no value"));
    }
    return mValue;
  }

  /**
   * @return the value, or the fallback if no value is present
   */
  public T get(T fallback) {
    // Same as getOrDefault(T).
    return mValue != null ? mValue : fallback;
  }

  /**
   * @return the value, or the fallback if no value is present
   */
  public T getOrDefault(T fallback) {
    return mValue != null ? mValue : fallback;
  }

  /**
   * @return the value, or the supplied fallback if no value is present
   */
  public T getOrDefault(Supplier<T> fallback) {
    // The supplier runs only when the value is absent.
    return mValue != null ? mValue : fallback.get();
  }

  /**
   * Calls the procedure with the value, if present.
   *
   * @return this
   */
  public Optional<T> onPresent(Procedure<T> p) {
    if (mValue != null) {
      p.apply(mValue);
    }
    return this;
  }

  /**
   * @return the value or null
   */
  @Nullable
  public T asNullable() {
    return mValue;
  }

  public <R> Optional<R> map(Function<R, T> f) {
    // some maps a null result of f to none; e.g. f returning a missing map entry yields none.
    return mValue == null ? none() : some(f.apply(mValue));
  }

  public <R> Optional<R> flatMap(Function<Optional<R>, T> f) {
    return mValue == null ? none() : f.apply(mValue);
  }

  /**
   * Same as {@link #flatMap(Function)}.
   */
  public <R> Optional<R> ifPresent(Function<Optional<R>, T> f) {
    return flatMap(f);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Optional)) {
      return false;
    }
    // Two empty optionals are equal, and hashCode gives 0 for them, matching equals.
    return Lang.equals(mValue, ((Optional<?>) o).mValue);
  }

  @Override
  public int hashCode() {
    return mValue == null ? 0 : mValue.hashCode();
  }

  @Override
  public String toString() {
    return mValue == null ? "none" : "some(" + mValue + ")";
  }
}
