/*
 * Carries an error as a value: a type, an optional description, at most one cause (another Err or
 * a Throwable), and throwables added later as suppressed. asException turns it into an
 * ErrException whose cause chain mirrors the Err chain, and ErrFormatter walks the same chain to
 * print it. Each public constructor sets at most one of the two cause fields; the exception and
 * the formatter prefer one field over the other.
 */
package std;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An error value: a type (usually an enum constant), an optional description and an optional
 * cause, which is either another {@link Err} or a {@link Throwable}.
 */
public class Err<T> {
  private final T mType;
  @Nullable
  private final String mDescription;
  /**
   * Set only through the three-argument description constructor; all others pass false.
   */
  private final boolean mTranslate;
  @Nullable
  private final Err<?> mCauseErr;
  @Nullable
  private final Throwable mCauseThrowable;
  /**
   * Copy-on-write, so adding from one thread while asException iterates in another does not fail.
   */
  private final List<Throwable> mSuppressed = new java.util.concurrent.CopyOnWriteArrayList<>();

  public Err(T type) {
    this(type, null, false, null, null);
  }

  public Err(T type, Err<?> cause) {
    this(type, null, false, cause, null);
  }

  public Err(T type, Throwable cause) {
    this(type, null, false, null, cause);
  }

  public Err(T type, String description) {
    this(type, description, false, null, null);
  }

  /**
   * @param translate whether the description is a user message that is to be translated
   */
  public Err(T type, String description, boolean translate) {
    this(type, description, translate, null, null);
  }

  public Err(T type, String description, Err<?> cause) {
    this(type, description, false, cause, null);
  }

  public Err(T type, String description, Throwable cause) {
    this(type, description, false, null, cause);
  }

  private Err(T type, @Nullable String description, boolean translate, @Nullable Err<?> causeErr,
      @Nullable Throwable causeThrowable) {
    mType = type;
    mDescription = description;
    mTranslate = translate;
    mCauseErr = causeErr;
    mCauseThrowable = causeThrowable;
  }

  public T getType() {
    return mType;
  }

  /**
   * Optional.some turns a null field into none, as do the two cause getters.
   */
  public Optional<String> getDescription() {
    return Optional.some(mDescription);
  }

  public Optional<Err<?>> getCauseErr() {
    return Optional.some(mCauseErr);
  }

  public Optional<Throwable> getCauseThrowable() {
    return Optional.some(mCauseThrowable);
  }

  /**
   * @return the errors the registered {@link ErrMapping}s map this error to
   */
  public List<Err<?>> getMapped() {
    return Lang.applyErrMapping(this);
  }

  /**
   * Adds a throwable that occurred while handling this error; it is kept as suppressed exception
   * of {@link #asException()}.
   */
  public void addSuppressed(Throwable t) {
    mSuppressed.add(t);
  }

  /**
   * Wraps this error into an unchecked exception, e.g. to throw it or to use it as a cause.
   */
  public ErrException asException() {
    // Builds a new exception on each call; throwables added afterwards do not reach exceptions
    // built earlier.
    return new ErrException(this);
  }

  /**
   * Prints this error with its causes.
   */
  public void print() {
    Lang.println("{}", ErrFormatter.Full.format(this));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // E.g. new Err<>(X, "bad") prints as "Err(X: bad)", and a subclass shows its own simple name.
    sb.append(getClass().getSimpleName()).append('(').append(mType);
    if (mDescription != null) {
      sb.append(": ").append(mDescription);
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * The exception form of an {@link Err}; the error is its {@link #getErrCause()}.
   */
  public static class ErrException extends RuntimeException {
    private final Err<?> mErr;

    /**
     * The cause is the throwable if set, else the cause Err converted by asException, so a chain
     * of Errs becomes a chain of ErrExceptions.
     */
    public ErrException(Err<?> err) {
      super(err.toString(), err.mCauseThrowable != null ? err.mCauseThrowable
          : (err.mCauseErr != null ? err.mCauseErr.asException() : null));
      mErr = err;
      for (Throwable t : err.mSuppressed) {
        addSuppressed(t);
      }
    }

    /**
     * @param skipFrames the number of innermost stack frames to leave out of the stack trace, e.g.
     *                   those of a helper creating the exception
     */
    public ErrException(Err<?> err, int skipFrames) {
      this(err);
      // The trace is recorded when the exception is made. skipFrames outside 1 to length - 1
      // leaves it whole; e.g. 2 drops the two innermost frames.
      StackTraceElement[] st = getStackTrace();
      if (skipFrames > 0 && skipFrames < st.length) {
        setStackTrace(java.util.Arrays.copyOfRange(st, skipFrames, st.length));
      }
    }

    public Err<?> getErrCause() {
      return mErr;
    }
  }

  /**
   * Formats an error and its chain of causes as text.
   */
  public enum ErrFormatter {
    /** One line per error/cause. */
    Compact,
    /** Like Compact, with html line breaks. */
    CompactHtml,
    /** Like Compact, with stack traces of throwables. */
    Full;

    public String format(Err<?> err) {
      List<String> lines = new ArrayList<>();
      Object cur = err;
      int depth = 0;
      // The depth cap of 64 ends the walk on cause cycles that the self-cause check alone would
      // not stop.
      while (cur != null && depth < 64) {
        depth++;
        if (cur instanceof Err) {
          Err<?> e = (Err<?>) cur;
          lines.add(e.toString());
          // An Err cause takes precedence over a throwable cause.
          cur = e.mCauseErr != null ? e.mCauseErr : e.mCauseThrowable;
        } else {
          Throwable t = (Throwable) cur;
          if (this == Full) {
            java.io.StringWriter sw = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(sw));
            lines.add(sw.toString());
            // printStackTrace already prints the throwable's own causes, so the walk stops here.
            break;
          }
          lines.add(t.toString());
          Throwable c = t.getCause();
          // A getCause returning the throwable itself ends the walk.
          cur = c == t ? null : c;
        }
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < lines.size(); i++) {
        if (i > 0) {
          // E.g. Err(A) with an IOException "x" as cause formats in Compact as "Err(A)", a
          // newline, a tab and "caused by: java.io.IOException: x".
          sb.append(this == CompactHtml ? "<br>" : "\n").append(this == CompactHtml ? "caused by: " : "\tcaused by: ");
        }
        sb.append(this == CompactHtml ? escape(lines.get(i)) : lines.get(i));
      }
      return sb.toString();
    }

    private static String escape(String s) {
      // & is replaced first so that the & of the entities added for < and > is not escaped again.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }

}
